/*
 * The keychain agent's AIDL interface, written as the Java that aidl generates, with only the
 * members that the app uses.
 */
package com.melletra.android.keychain;

public interface IKeychainService extends android.os.IInterface
{
    public static abstract class Stub extends android.os.Binder implements IKeychainService
    {
        private static final String DESCRIPTOR = "com.melletra.android.keychain.IKeychainService";

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object where the binder is in this process, else a proxy to the remote one;
         * null for a null binder.
         */
        public static IKeychainService asInterface(android.os.IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IKeychainService) {
                return (IKeychainService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }

        private static class Proxy implements IKeychainService
        {
            private final android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder()
            {
                return mRemote;
            }
        }
    }
}

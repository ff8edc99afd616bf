package com.melletra.android.policy;

/*
* This interface represents a source of policy blobs.
*/
public interface IPolicyProvider {

    /**
     * Throwing PolicyNotFoundException means there is no pending policy, and DynamicPolicyManager
     * treats that as no incoming blob.
     */
    Blob requestPolicyBlob() throws PolicyNotFoundException;

    public interface Blob {
        String asString();
        boolean isSameAs(Blob blob);
        byte[] asBytes();
    }

}

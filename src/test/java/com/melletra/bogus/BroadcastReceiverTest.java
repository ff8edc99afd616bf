package com.melletra.bogus;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A wrapped BroadcastReceiver gets no broadcast while the app is locked, and gets them after login. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastReceiverTest {

    public static class WrappedReceiver extends BogusAndroidBroadcastReceiver {
        static int sReceived;

        @Override
        public void onMelletraReceive(Context context, Intent intent) {
            sReceived++;
        }
    }

    @Test
    public void droppedThenDelivered() {
        WrappedComponents.lock();
        WrappedReceiver receiver = new WrappedReceiver();
        receiver.onReceive(AppRunner.context(), new Intent("com.renvivan.atp.PING"));
        assertEquals(0, WrappedReceiver.sReceived);
        WrappedComponents.logIn();
        receiver.onReceive(AppRunner.context(), new Intent("com.renvivan.atp.PING"));
        assertEquals(1, WrappedReceiver.sReceived);
    }
}

/*
 * Hands every broadcast to SecureActivityManager.onReceive with this receiver. onMelletraReceive
 * is the empty default hook that a subclass overrides to handle the intent.
 */
package com.melletra.bogus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melletra.example.app.SecurityManager.SecureActivityManager;

public class BogusAndroidBroadcastReceiver extends BroadcastReceiver implements SecureActivityManager.SecureBroadcastReceiverStartup {
	
	public static final String TAG = "MELLETRA-LOG";
	
	@Override
	public void onMelletraReceive(Context context, Intent intent) {

	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SecureActivityManager.onReceive(this, context, intent);
	}
	
}

/*
 * Shows a full-screen alert, built with UI, while the device is outside its allowed area, and
 * picks the message by whether the best location provider is enabled. onCreate stores the activity
 * in the static mCtx before it builds the view, because the location check reads that context.
 * onResume registers a callback with the geofencing manager from SecurityPolicyManager, and
 * onPause removes those updates, so callbacks arrive only while the screen is in the foreground.
 * The callback sets RESULT_OK and finishes the activity.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * GeofencingActivity is used to change the UI when the user is outside of the defined geographic zone.
 *
 * It stays up until the geofencing manager reports the device back in an authorized zone,
 * at which point it calls finish() on itself.
 */
public class GeofencingActivity extends Activity {

	/**
	 * Assigned in onCreate and read only by locationServicesAreEnabled, so the location check
	 * depends on onCreate having run first.
	 */
	private static Context mCtx = null;

	/**
	 * Because this is a compile-time false, debugLog writes nothing.
	 */
	private static final boolean ENABLE_DEBUG = false;

	private static void debugLog(String s) {
		if (ENABLE_DEBUG)
			Log.i(TAG, s);
	}

	private static final String MSG_OUT_OF_BOUNDS = "Your device is currently not in the authorized geographic zone.  " +
											 		"Move to an authorized zone for access.";

	private static final String MSG_LOCATION_SERVICES_DISABLED =
		"Your location services appear to be disabled. " +
		"You must enable your device location services " +
		"in order to use this application.";

	private static final String TAG = "MELLETRA_GEOFENCE_ACTIVITY";

	/**
	 * Runs on the UI thread through runOnUiThread and builds the screen in order: the app label, a
	 * "Geo-Fencing Alert" header, then one instruction message.
	 */
	private static void displayGeofencedSplash(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UI ui=new UI(activity, 2);
				LinearLayout wrapper=ui.getLinearLayoutRoot();
				ui.addMelletraApplicationLabelText(wrapper);
				ui.setErrorMessage(ui.addErrorMessageWidget(wrapper), "Geo-Fencing Alert");

				// Without location services the device cannot be placed in a zone, so the
				// disabled-services text replaces the out-of-bounds text.
				if (locationServicesAreEnabled()) {
					ui.addInstructionWidget(wrapper, MSG_OUT_OF_BOUNDS);

				} else {
					ui.addInstructionWidget(wrapper, MSG_LOCATION_SERVICES_DISABLED);
				}
				ui.addLinearLayout(wrapper);
				ui.setView();
			}
		});

	}

	/**
	 * Asks for the best provider for an empty Criteria with enabledOnly false, so a disabled
	 * provider can still be returned, then checks whether that provider is enabled. It returns
	 * false when there is no LocationManager or no provider.
	 */
	private static boolean locationServicesAreEnabled() {
		// Get the location manager
		Criteria criteria = new Criteria();
		String bestProvider = null;
		LocationManager locationManager = (LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			bestProvider = locationManager.getBestProvider(criteria, false);
		}
		// A non-null bestProvider implies locationManager was non-null, so the short-circuit
		// avoids a null dereference.
		boolean enabled = bestProvider != null && locationManager.isProviderEnabled(bestProvider);

		return enabled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		debugLog("Entering GeofencingActivity.onCreate()");
		// This must come before displayGeofencedSplash, whose location check reads mCtx.
		mCtx = this;
		displayGeofencedSplash(this);
	} // onCreate()

	@Override
	public void onPause() {
		super.onPause();
		// This pairs with requestUpdates in onResume, so no callback reaches a paused activity.
		SecurityPolicyManager.getGeofencingManager().removeUpdates();
	}

	@Override
	public void onResume() {
		super.onResume();
		debugLog("Entering onResume() - calling requestUpdates() with Runnable callback");
		SecurityPolicyManager.getGeofencingManager().requestUpdates(this,
			new Runnable() {
				public void run() {
					// Skips a second setResult and finish if a later callback arrives while the
					// activity is already finishing.
					if (!GeofencingActivity.this.isFinishing()) {
						debugLog("onResume() - finishing now");
						GeofencingActivity.this.setResult(RESULT_OK);
						GeofencingActivity.this.finish();
					}
				}
			}
		);
	}



}

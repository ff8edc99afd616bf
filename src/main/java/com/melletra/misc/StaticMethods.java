package com.melletra.misc;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.melletra.example.app.SecurityManager.MelletraSupportInitializer;
import com.melletra.example.app.SecurityManager.SecureActivityManager;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Static replacements which rewritten code calls instead of the original methods.
 * Application lifecycle calls are redirected to the Melletra equivalents when the
 * application implements SecureApplicationStartup.
 */
public class StaticMethods {
	public static final int BUF_SIZE = 4096;
	private static final boolean ENABLE_DEBUG = false;
	public static final String TAG = "MELLETRA-STATIC-METHODS";

	/**
	 * The body is empty, so messages are dropped, though callers still build the concatenated
	 * strings.
	 */
	private static void debugLog(String msg) {}

	/**
	 * Returns the app as its Melletra startup interface, or null when it does not implement it.
	 */
	private static SecureActivityManager.SecureApplicationStartup getRedirect(Application app) {
		return (app instanceof SecureActivityManager.SecureApplicationStartup) ? (SecureActivityManager.SecureApplicationStartup) app : null;
	}

	/**
	 * Activity counterpart of the application check above: returns the activity as
	 * SecureActivityStartup, or null.
	 */
	private static SecureActivityManager.SecureActivityStartup getRedirect(Activity act) {
		return (act instanceof SecureActivityManager.SecureActivityStartup) ? (SecureActivityManager.SecureActivityStartup) act : null;
	}
	
	/**
	 * Exactly one callback runs: the Melletra one when the app implements SecureApplicationStartup,
	 * otherwise the app's own onCreate. The other application callbacks below follow the same
	 * rule.
	 */
	public static void onCreate(Application app) {
		if (getRedirect(app) != null) {
			getRedirect(app).onMelletraCreate();
		} else {
			app.onCreate();
		}
	}
	
	public static void onConfigurationChanged(Application app, Configuration conf) {
		if (getRedirect(app) != null) {
			getRedirect(app).onMelletraConfigurationChanged(conf);
		} else {
			app.onConfigurationChanged(conf);
		}
	}
	
	public static void onLowMemory (Application app) {
		if (getRedirect(app) != null) {
			getRedirect(app).onMelletraLowMemory();
		} else {
			app.onLowMemory();
		}
	}

	public static void onTerminate(Application app) {
		if (getRedirect(app) != null) {
			getRedirect(app).onMelletraTerminate();
		} else {
			app.onTerminate();
		}
	}

	/**
	 * There is no fallback here: an activity that does not implement SecureActivityStartup gets no
	 * call at all, and Activity.onCreate is not invoked in either case.
	 */
	protected static void onCreate(Activity act, Bundle savedInstanceState) {
		if (getRedirect(act) != null) {
			getRedirect(act).onProtectedMelletraCreate(savedInstanceState);
		}
	}

	/**
	 * The activity callbacks from here on take no activity and have empty bodies, so calling them
	 * does nothing; onCreateDialog always returns null.
	 */
	protected static void onPostCreate(Bundle savedInstanceState) {}

	protected static void onStart() {}

	protected static void onResume() {}

	protected static void onPostResume() {}

	protected static void onSaveInstanceState(Bundle outState) {}

	protected static void onPause() {}

	protected static void onStop() {}

	public static void onDestroy() {}

	protected static void onRestoreInstanceState(Bundle savedInstanceState) {}

	protected static void onRestart() {}

	protected static Dialog onCreateDialog(int id) {return null;}

	protected static void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {}

	protected static void onActivityResult(int requestCode, int resultCode, Intent data) {}

	@SuppressWarnings("ucd")
	private static void killAllSubProcesses(Context context, int pid, int uid) {
		int targetPid = pid;
		int targetUid = uid;
		Object am = context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procs;
		// A null ActivityManager or a null process list means nothing is killed.
		if (am != null) {
			new ArrayList<ActivityManager.RunningAppProcessInfo>();
			procs = ((ActivityManager) am).getRunningAppProcesses();
			if (procs != null) {
				for (Iterator<ActivityManager.RunningAppProcessInfo> i = procs.iterator(); i.hasNext();) {
					ActivityManager.RunningAppProcessInfo my = i.next();
					if (my.uid == targetUid && my.pid != targetPid) {
						android.os.Process.killProcess(my.pid);

					}
				}
			}

		}
	}

	public static void killProcess(int pid) {
		debugLog("killProcess called for pid="+pid);
		// The kill request is ignored for the dolphin browser package.
		String myPackageName = MelletraSupportInitializer.getPackageName();
		// The equals test only runs for a non-null name, so a null package name still lets the
		// kill through.
		if (myPackageName == null || !myPackageName.equals("mgeek.dolphin.browser")) {
			android.os.Process.killProcess(pid);
		}
	}

	/**
	 * The Location argument is ignored; every caller gets the same substitute latitude from
	 * MapVersionProvider.
	 */
	public static double melletraLocationGetLatitude(Location loc) {
		return MapVersionProvider.getGeoObfuscationLatitude();
	}

	public static double melletraLocationGetLongitude(Location loc) {
		return MapVersionProvider.getGeoObfuscationLongitude();
	}

	public static String melletraLocationToString(Location loc) {
		// Working on a copy leaves the caller's Location with its real coordinates.
		Location obfuscated = new Location(loc);
		obfuscated.setLatitude(MapVersionProvider.getGeoObfuscationLatitude());
		obfuscated.setLongitude(MapVersionProvider.getGeoObfuscationLongitude());
		return obfuscated.toString();
	}

	public static float melletraLocationBearingTo(Location from, Location to) {
		// Only the origin is replaced; 'to' keeps its own coordinates, so the bearing runs from
		// the substitute point to the real target.
		Location obfuscated = new Location(from);
		obfuscated.setLatitude(MapVersionProvider.getGeoObfuscationLatitude());
		obfuscated.setLongitude(MapVersionProvider.getGeoObfuscationLongitude());
		return obfuscated.bearingTo(to);
	}

	public static float melletraLocationDistanceTo(Location from, Location to) {
		// As with bearingTo, the distance is measured from the substitute point to the unchanged
		// target.
		Location obfuscated = new Location(from);
		obfuscated.setLatitude(MapVersionProvider.getGeoObfuscationLatitude());
		obfuscated.setLongitude(MapVersionProvider.getGeoObfuscationLongitude());
		return obfuscated.distanceTo(to);
	}

	public static void melletraLocationManagerAddProximityAlert(
			LocationManager mgr, double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
		// The caller's latitude and longitude are dropped; the alert is centred on the substitute
		// point but keeps the caller's radius, expiration and intent.
		mgr.addProximityAlert(MapVersionProvider.getGeoObfuscationLatitude(),
				MapVersionProvider.getGeoObfuscationLongitude(), radius, expiration,
				intent);
	}

	public static void terminateThisApp(Context ctx) {
		int pid = android.os.Process.myPid();
		int uid = android.os.Process.myUid();
		// Sibling processes must go first, because killing this process's own pid ends it and
		// nothing after that call would run.
		StaticMethods.killAllSubProcesses(ctx, pid, uid);

		android.os.Process.killProcess(pid);
	}

	public static long melletraFileChannelTransferTo(FileChannel targetFileChannel,
			long position, long count, WritableByteChannel target)
					throws IOException {

		// These checks follow the FileChannel.transferTo contract: a closed target throws, a
		// negative position or count is rejected, and a zero count or a position at or past the
		// end copies nothing.
		if (!target.isOpen())
			throw new ClosedChannelException();
		if (position < 0 || count < 0)
			throw new IllegalArgumentException();
		if (count == 0 || position >= targetFileChannel.size())
			return 0L;
		ByteBuffer bb = ByteBuffer.allocate(BUF_SIZE);

		long totalWritten = 0;
		// Clamps count to the bytes left in the file. Example: size 10000, position 3000, count
		// 9000 gives count 7000.
		count = Math.min(count, targetFileChannel.size() - position);
		targetFileChannel.position(position);
		bb.position(0);
		// The limit caps each read at the bytes still wanted, so copying stops at position +
		// count. With count 7000 the first read takes up to 4096 bytes, then the limit drops to
		// 2904.
		if (count < BUF_SIZE) {
			bb.limit((int) count);
		} else {
			bb.limit(BUF_SIZE);

		}
		while (count > 0) {
			// read advances the file channel's own position, which the next pass relies on.
			int bytesRead = targetFileChannel.read(bb);
			count -= bytesRead;
			// flip exposes the filled bytes for writing; the inner loop repeats because a channel
			// write may take only part of the buffer.
			bb.flip();
			while (bb.hasRemaining()) {
				target.write(bb);
			}

			totalWritten = totalWritten + bytesRead;
			// clear resets the limit to capacity, so the limit is narrowed again only when fewer
			// than BUF_SIZE bytes remain.
			bb.clear();
			if (count < BUF_SIZE) {
				bb.limit((int) count);
			}
		}

		return totalWritten;
	}

	/**
	 * Every command returns null, so a caller that uses the result must cope with a null Process;
	 * the printed stack trace shows where the unsupported call came from.
	 */
	public static Process javaLangRuntimeExec(Runtime rt, String cmd) throws IOException {
		debugLog("java.lang.Runtime.exec called.  cmd=[" + cmd + "]");
		// Commands are never executed; only "logcat -c" is silently ignored.
		if (cmd.equals("logcat -c")) {
			debugLog("Ignoring cmd=[" + cmd + "]");
		} else {
			debugLog("Warning: javaLangRuntimeExec called... dumping stack trace and ignoring...");
			Exception e = new Exception("java.lang.Runtime.exec is currently not supported by MAP.");
			e.printStackTrace();
		}
		return null;
	}

}

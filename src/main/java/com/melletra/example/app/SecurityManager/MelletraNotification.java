/*
 * Posts one status-bar warning saying that a service or content provider of this app was blocked,
 * unless MapVersionProvider.hasPolicyHeadlessDAR() is true. Tapping the warning starts the
 * package's launch activity. Both clearAll and the send path cancel every notification the app has
 * shown, so a new blocked notice replaces any earlier one.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.melletra.version.com.renvivan.atp.MapVersionProvider;

public final class MelletraNotification
{
    /**
     * These values select the case in the switch below and are also the id passed to notify.
     */
    public static final int SERVICE_BLOCKED_NOTIFICATION = 1;
    public static final int PROVIDER_BLOCKED_NOTIFICATION = 2;

    static public void clearAll(Context context)
    {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * componentObject must be a Service for SERVICE_BLOCKED_NOTIFICATION and a ContentProvider for
     * PROVIDER_BLOCKED_NOTIFICATION. A mismatched object throws ClassCastException, and any other
     * id throws IllegalArgumentException.
     */
    static public void sendComponentBlockedNotification(Object componentObject, int notifID)
    {
        if (MapVersionProvider.hasPolicyHeadlessDAR() == true)
        {
            return;
        }

        String componentName;

        String contextPkgName;
        String applicationName = null;
        String notificationText = null;

        Context componentContext = null;

        Notification blockedNotif;

        PendingIntent contentIntent;
        NotificationManager notificationManager;

        PackageManager pm;
        ApplicationInfo ai;

        // Picks the title, the context used for every later call, and the package whose label and
        // launch intent are looked up.
        switch (notifID)
        {
        case SERVICE_BLOCKED_NOTIFICATION:
            componentName = new String("Service Blocked");
            componentContext = ((Service)componentObject).getApplicationContext();
            pm               = componentContext.getPackageManager();
            contextPkgName   = ((Service)componentObject).getPackageName();
            break;

        case PROVIDER_BLOCKED_NOTIFICATION:
            componentName    = new String("Provider Blocked");
            componentContext = ((ContentProvider)componentObject).getContext();
            pm               = componentContext.getPackageManager();
            contextPkgName   = componentContext.getPackageName();
            break;

        default:
            throw new IllegalArgumentException("MelletraNotification: Unknown Notif type");
        }

        // Get the application name from context's package name
        try
        {
            ai = pm.getApplicationInfo(contextPkgName, 0);
            applicationName = pm.getApplicationLabel(ai).toString();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The lookup failure is only printed, and the method goes on with applicationName
            // still null.
            e.printStackTrace();
        }

        // The notice names the simple class name, without the package. For example,
        // com.example.FooService yields "FooService", and a nested class a.b.Outer$Inner yields
        // "Outer$Inner".
        String[] pathParts = componentObject.getClass().getName().split("\\.");

        String className = pathParts[pathParts.length-1];

        // Construct a short human readable message for the notification
        notificationText = "Click to enter passphrase for: " + className;

        notificationManager = (NotificationManager)componentContext.getSystemService(Context.NOTIFICATION_SERVICE);
        blockedNotif = new Notification(android.R.drawable.stat_sys_warning, componentName, System.currentTimeMillis());
        // FLAG_AUTO_CANCEL removes the notice once the user taps it.
        blockedNotif.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent intent = pm.getLaunchIntentForPackage(contextPkgName);
        int flags = 0;
        // Request code 0 and no flags are passed.
        contentIntent = PendingIntent.getActivity(componentContext, 0, intent, flags);

        blockedNotif.setLatestEventInfo(componentContext,
                                        applicationName + " Blocked",
                                        notificationText,
                                        contentIntent);

        // Cancelling first leaves this notice as the only one the app shows.
        notificationManager.cancelAll();
        notificationManager.notify(notifID, blockedNotif);
    }
}

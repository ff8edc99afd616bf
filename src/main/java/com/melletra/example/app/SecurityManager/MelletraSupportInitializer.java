package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.util.Log;

import com.melletra.security.app.IKeystoreManagerException;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

import java.io.File;
import java.util.List;

/**
 * Holds the process-wide state object and runs the ordered security initialization. Every accessor
 * that reads sSamState throws NullPointerException until initGlobalSamState has run.
 */
public final class MelletraSupportInitializer
{
    // Marker file recording that the application data has been wiped.
    private static final String DATA_WIPED_HIDDEN_FILE_NAME = "data_wiped";

    // Tag used for Debug Messages
    private static final String TAG = "MAP-MELLETRA_SUPPORT_INITIALIZER";
    private static final boolean ENABLE_DEBUG = false;

    /**
     * Stays null until the first initGlobalSamState call; once set, it is never replaced.
     */
    private static GlobalSamStateRedirector sSamState = null;
    private static Context sApplicationContext = null;

    //////////////////////////////////////////////////////////////////////////
    // Private Member Functions
    //////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////
    /**
     * Search Android's running processes to find the server application.
     * The name of the server is the package name of the app.
     *
     * @param activity the calling activity
     * @param serverName package name of the server application
     * @return true if another running process belongs to the server package; on platforms that
     *         list only this app's processes, true if the server package is installed
     */

    private static boolean appIsRunning(Activity activity, String serverName)
    {
        // Class to obtain Process Info
        ActivityManager aList = (ActivityManager)
        activity.getSystemService(Context.ACTIVITY_SERVICE);

        // raw package manager
        PackageManager pckMan = activity.getPackageManager();

        debugLog("Entering appIsRunning() for server: " + serverName);

        // On these platform versions the process list holds only this app's processes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            try
            {
                pckMan.getPackageInfo(serverName, PackageManager.GET_PROVIDERS);
                return !serverName.equals(activity.getPackageName());
            }
            catch (NameNotFoundException e)
            {
                Log.v(TAG, "Got exception trying to get package name");
                return false;
            }
        }

        // Enumerate running processes searching for the server
        List<RunningAppProcessInfo> listApp = aList.getRunningAppProcesses();

        for (RunningAppProcessInfo app : listApp)
        {
           for (String pkgName : app.pkgList)
           {
              PackageInfo packInfo = null;

              try
              {
                  // A match needs the package to be serverName and not this app's own package.
                  // Passing this app's package name therefore always gives false. Packages that no
                  // longer resolve are logged and skipped.
                  packInfo = pckMan.getPackageInfo(pkgName,
                                 PackageManager.GET_PROVIDERS);

                  // Put together the pkgName info
                  if (!packInfo.packageName.equals(activity.getPackageName()) &&
                        packInfo.packageName.equals(serverName))
                  {
                     return true;
                  }
              }
              catch (NameNotFoundException e)
              {
                  Log.v(TAG, "Got exception trying to get package name");
              }
           }
        }

        return false;
    }

    /**
     * Creates an empty marker file in the app data directory. An existing file is left as is, and
     * a failure is only logged.
     */
    public static void createHiddenDataWipedFiles(Context context)
    {
        File hiddenFile = new File(context.getApplicationInfo().dataDir, DATA_WIPED_HIDDEN_FILE_NAME);
        try
        {
            hiddenFile.createNewFile();
        }
        catch (Exception ex)
        {
            Log.d(TAG, "Got exception trying to create directory" + ex.getMessage());
        }
    }

    /**
     * The marker file makes the wiped state persist. Once the federation check reports a wipe, the
     * file is written, and later calls answer true from the file alone.
     */
    public static boolean dataHasBeenWiped(Context context)
    {
        boolean dataHasBeenWiped = false;

        File hiddenFile = new File(context.getApplicationInfo().dataDir, DATA_WIPED_HIDDEN_FILE_NAME);

        if (hiddenFile.exists() == false)
        {
            // The federation check runs only under the federation policy, and only while the
            // marker file is absent.
            if ((MapVersionProvider.hasPolicyFederation()) && (KeystoreManagerJNI.federationDataHasBeenWiped()))
            {
                dataHasBeenWiped = true;

                createHiddenDataWipedFiles(context);
            }
        }
        else
        {
            dataHasBeenWiped = true;
        }

        return dataHasBeenWiped;
    }

    //////////////////////////////////////////////////////////////////////////
    /**
     * Standard Debug Logging Method
     *
     * @param msg
     */

    static void debugLog(String msg)
    {
        if (ENABLE_DEBUG)
        {
            Log.d(TAG, msg);
        }
    }

    /**
     * Returns true when the security services can be used. If they are not initialized yet, it
     * requests the multiprocess data through sSamState. On success it runs per-process and then
     * secondary post-initialization with that state's context. initGlobalSamState must have run
     * first.
     */
    private static boolean fetchMelletraSupportData()
    {
        boolean securityJniInitialized = false;

        // Is Security Services initialization complete ??
        if (SecurityPolicyManager.isServicesInitialized() == true)
        {
            securityJniInitialized = true;
        }
        // if Security Libary Services is NOT Initialized -- Initialize IT !!!
        else if ((securityJniInitialized = sSamState.initializeSecurityJniMultiprocessData()) == true)
        {
            debugLog("Received MultiProcessData from OtterProvider - Initializing Dar");

            // Finish per process initialization
            MelletraSupportInitializer.perProcessPostInitialization(sSamState.getContext());

            // Finish Secondary Initialization
            MelletraSupportInitializer.secondaryProcessPostInitialization(sSamState.getContext());
        }

        return securityJniInitialized;
    }

    private static Context getApplicationContext()
    {
        return sApplicationContext;
    }

    /**
     * Unlike the other accessors, this one fails with an explicit message when the state has not
     * been created.
     */
    public static IGlobalMapState getGlobalMapState()
    {
        if (sSamState == null)
        {
            throw new NullPointerException("sSamState is not initialized.  initGlobalSamState was not called?");
        }
        return sSamState;
    }

    public static boolean getIsDataWipeRequested()
    {
        return sSamState.getIsDataWipeRequested();
    }

    /**
     * Returns null instead of throwing before initGlobalSamState.
     */
    public static String getPackageName()
    {
        Context context = getApplicationContext();
        return context == null ? null : context.getPackageName();
    }

    public static String getStatePinTimeoutString()
    {
        return sSamState.getPinTimeoutString();
    }

    /**
     * Only the first call does any work; later calls are ignored, even with a different context.
     * The application context is stored, not the context that was passed in.
     */
    public static void initGlobalSamState(Context appContext)
    {
        if (sSamState == null)
        {
            sApplicationContext = appContext.getApplicationContext();
            sSamState = new GlobalSamStateRedirector(sApplicationContext);
            // Runs after sSamState is assigned, because pre-initialization reads
            // sSamState.getContext().
            perProcessPreInitialization(appContext);
        }
    }

    public static boolean isInAppShutdown()
    {
        return sSamState.getInAppShutdown();
    }

    public static boolean isInAppStartup()
    {
         return sSamState.getInAppStartup();
    }

    public static boolean isInDataWipedScreen()
    {
        return sSamState.getInDataWipedScreen();
    }

    public static boolean isInDisclaimer()
    {
        return sSamState.getInDisclaimer();
    }

    public static boolean isInGeofencingScreen()
    {
        return sSamState.getInGeofencingScreen();
    }
    public static boolean isInLockout()
    {
        return sSamState.getInLockout();
    }

    public static boolean isInPinScreen()
    {
        return sSamState.getInPinScreen();
    }

    public static boolean isInReauthentication()
    {
        return sSamState.getInReauthentication();
    }

    /**
     * The only state query that does not throw before initGlobalSamState.
     */
    public static boolean isMapStateInitialized()
    {
        return sSamState != null;
    }

    static boolean isSecurityJniLibraryInitialized()
    {
        return SecurityPolicyManager.isServicesInitialized();
    }

    // Returns true while the security services could not be initialized.
    public static boolean needMelletraInitialization()
    {
        return fetchMelletraSupportData() == false;
    }

    /**
     * Has to run in every process once the security services are initialized. The order is
     * gatekeeper, then DAR, then socket layers.
     */
    public static void perProcessPostInitialization(Context appContext)
    {
        debugLog("perProcessPostInitialization called.");

        SecurityPolicyManager.getPolicyGateKeeper().onPerProcessPostInitialization(appContext);

        // Get DAR class initialized
        // The DAR init has to be called per process
        SecurityPolicyManager.getDarManager().init(appContext);

        // call socket init for each process
        SecurityPolicyManager.initSocketsLayers(appContext);
    }

    //////////////////////////////////////////////////////////////////////////
    /**
     * called once per app
     *
     * @param appContext
     */

    private static void perProcessPreInitialization(Context appContext)
    {

        debugLog("perProcessPreInitialization called.");

        // Initialize the MSS.  Note order matters.
        KeystoreManagerJNI.initializeMss(appContext);

        // -- initialize the logging infrastructure
        KeystoreManagerJNI.initializeLogLibrary(appContext);

        // -- initialize the security library services
        SecurityPolicyManager.initialize(appContext);

        // -- initialize the data within policy manager.
        SecurityPolicyManager.getPolicyGateKeeper().init(appContext);

        // Security services start only after the policy gatekeeper data has been initialized.
        SecurityPolicyManager.initializeSecurityServices();

        // Initialize The Clipboard Manager Dynamic Loading
        SecurityPolicyManager.getClipboardManager().init(sSamState.getContext());

        // Get the Geofencing manager started
        SecurityPolicyManager.getGeofencingManager().init(appContext);
    }

    public static void pinTimeoutEnter()
    {
        sSamState.pinTimeoutEnter();
    }

    //////////////////////////////////////////////////////////////////////////
    /**
     * Determine if the PIN timeout (stored in the application global context)
     * has expired already.
     *
     * @return true if a previously stored PIN timeout has expired
     */

    public static boolean pinTimeoutHasExpired()
    {
        return sSamState.pinTimeoutHasExpired();
    }

    public static void pinTimeoutLeave()
    {
        sSamState.pinTimeoutLeave();
    }

    //////////////////////////////////////////////////////////////////////////
    /**
     * This gets called for each additional process spawned after the per process startup is
     * done.
     *
     * @param appContext
     */

    // this is called when the new process starts up,
    // needs the context of the new process, not the old one.
    private static void secondaryProcessPostInitialization(Context appContext)
    {
        debugLog("secondaryProcessPostInitialization");

        SecurityPolicyManager.getPolicyGateKeeper().onSecondaryProcessPostInitialization(appContext);

        // [[-- intialize the array of settings required for Melletra VPN
        if (MapVersionProvider.hasPolicyVpn())
        {
            // The VPN library is initialized before the helper is created and its lazy-connection
            // settings are prepared.
            VpnManagerJNI.initLibrary();

            VpnConnectionHelper vpnHelper = new VpnConnectionHelper(appContext, KeystoreManagerJNI.getInstance(appContext));

            debugLog("Calling helper.initSettingsForLazyVpnConnection()");

            vpnHelper.initSettingsForLazyVpnConnection();
        }

        // Runs last, after the gatekeeper step and the optional VPN setup.
        SecurityPolicyManager.initSecondaryProcess();
    }

    public static void setInAppStartup(boolean state)
    {
        sSamState.setInAppStartup(state);
    }

    public static void setStateInAppShutdown(boolean state)
    {
        sSamState.setInAppShutdown(state);
    }

    public static void setStateInDataWipedScreen(boolean state)
    {
        sSamState.setInDataWipedScreen(state);
    }

    public static void setStateInDisclaimer(boolean state)
    {
        sSamState.setInDisclaimer(state);
    }

    public static void setStateInGeofencingScreen(boolean state)
    {
        sSamState.setInGeofencingScreen(state);
    }

    public static void setStateInLockout(boolean state)
    {
        sSamState.setInLockout(state);
    }

    public static void setStateInPinScreen(boolean state)
    {
        sSamState.setInPinScreen(state);
    }

    public static void setStateInReauthentication(boolean state)
    {
        sSamState.setInReauthentication(state);
    }

    /**
     * Search for an active remote server (application) available.  Examine any SSO data available
     * for that server and attempt to use it for logging into the server.
     */

    public static boolean tryFetchSSOData(Activity activity)
    {
        // Stays false unless some ticket yields multiprocess data.
        boolean gotMultiProcData = false;

        // Enumerate Get SSO tickets for this application
        SSOTicketRequestManager   ssoTickets = new SSOTicketRequestManager();

        // This will return a list of SSO Tickets that are available to us
        debugLog("Entering tryFectchSSOData()");

        debugLog("Calling getSSOTickets()");

        KeystoreManagerJNI.getSSOTickets(ssoTickets);

        // Get reference to keystore file
        File keystoreFile = activity.getFileStreamPath("KeyStore");

        // Enumerate all of the tickets the Store returns to you
        debugLog("tryFetchSSOData() - enter foreach ticket loop");

        // Tickets for this app's own package are skipped and kept. A ticket whose server is not
        // running, or whose fetch fails, is deleted from the keystore file. The loop stops at the
        // first success and keeps that ticket.
        while (ssoTickets.notEmpty())
        {
            SSOTicketRequestManager.SSOTicket ssoTicket = ssoTickets.getNextTicket();

            // Get The SSO Ticket from the TicketManager
            byte[] ssoTicketBytes = ssoTicket.getTicketBytes();

            final String remoteServerName = ssoTicket.getServerName();

            debugLog("XXXXXXXXXXXXXXXXXXXXXX - tryFetchSSOData() - got next ticket for server: " + remoteServerName);

            // Make sure the remote server isn't the app we're running already
            if (sSamState.getContext().getPackageName().equals(remoteServerName))
            {
                // Skipping here also skips the delete below, so this app's own ticket stays
                // stored.
                continue;
            }

            // Check to see if the server is still running
            if (appIsRunning(activity, remoteServerName) == true)
            {
                // Once created with server specified here, calling initSec... will fetch
                // the multiproc data from the remote server
                GlobalSamStateRedirector gssRD = new GlobalSamStateRedirector(activity.getApplicationContext(),
                                                                              remoteServerName);
                // fetch the mutliproc data from the server
                debugLog("tryFetchSSOData() - trying to fetch with ticket from server: " +
                              ssoTicket.getServerName());

                // start the Melletra Initialization
                gotMultiProcData = gssRD.initializeSecurityJniMultiprocessDataSSO(ssoTicketBytes);

                // Did it work ??
                if (gotMultiProcData == true)
                {
                    debugLog("tryFectchSSOData() - Got multiproc data from remote server: " +
                             remoteServerName + ", returning now !!!");
                    break;
                }
            }
            // Remove this SSO ticket fetch failed
            debugLog("tryFetchSSOData() - deleting ticket for packageName: " + remoteServerName);

            try
            {
                // Tickets are removed from the "KeyStore" file in the app's files directory. A
                // failed delete is only debug-logged, and the loop moves on.
                KeystoreManagerJNI.deleteSSOTicket(keystoreFile.getAbsolutePath(), remoteServerName);
            }
            catch (IKeystoreManagerException ssoException)
            {
                debugLog("Ticket Delete - code: " + ssoException.getCode() + ", Msg: " + ssoException.getMessage());
            }
        }

        // True only when the loop ended through the break; otherwise false.
        return gotMultiProcData;
    }
}

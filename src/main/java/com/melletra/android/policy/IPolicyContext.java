package com.melletra.android.policy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.melletra.android.mag.PerpControl;
import com.melletra.example.app.SecurityManager.IGlobalMapState;
import com.melletra.example.app.SecurityManager.SecureActivityManager;
import com.melletra.security.app.IKeystoreManager;

import java.io.File;

/**
 * The simple purpose of this interface is to ease the internal handling of data that has to be passed along.
 * This will hold references to the current context the corresponding resources and provide common utilities
 * that need to be abstracted.
 */
public interface IPolicyContext {

    /**
     * Listener for activity starts that expect a result
     */
    @FunctionalInterface
    public static interface IStartActivityListener {
        /**
         * Has a single abstract method, so a lambda can serve as the listener.
         */
        boolean onStartActivityForResult(IPolicyContext mapContext, int requestCode, Intent intent);
    }

    /**
     * Ensures the host activity is created and clears its blocked state
     */
    void ensureHostActivityCreated();

    /**
     * The current policy settings associated with the context
     * @return The current policy settings
     */
    PolicySettings getCurrentPolicySettings();

    /**
     * Create / open the associated folder under the external files section
     * @param section The path section to be added under the /external/files/ directory
     * @return the file object that is a directory to be used
     */
    File getExternalFilesDir(String section);

    /**
     * Get the global map state
     * @return a ready to use map state
     */
    IGlobalMapState getGlobalMapState();

    /**
     * Extracts the associated activity under the context to be used
     * @return The Activity that resides in the current context
     */
    Activity getHostActivity();

    /**
     * Get the main application associated with the current context
     * @return A reference to the current Application object
     */
    Application getHostApplication();

    /**
     * Extract the raw context that was used to get a context instance
     * @return An instance to the current context
     */
    Context getHostContext();

    /**
     * Ensures the keystore manager is available for retrieval of private and public blobs
     * @return An instance to the current keystore manager
     */
    IKeystoreManager getKeystoreManager();

    /**
     * Retrieves the perp control associated with the context
     * @return And instance of the public perp control
     */
    PerpControl getPerpControl();

    /**
     * Retrieves the previous policy settings
     * @return The previous policy the context was used with
     */
    PolicySettings getPreviousPolicySettings();

    /**
     * Retrieves the secure activity reference for the current context
     * @return The secure activity startup reference with Activity extending capabilities
     */
    SecureActivityManager.SecureActivityStartup getSecureActivity();

    /**
     * Retrieves the secure context reference
     * @return the corresponding secure context
     */
    SecureActivityManager.SecureContext getSecureContext();

    /**
     * Retrieves the upgrade manager
     * @return The active upgrade manager
     */
    IUpgradeManager getUpgradeManager();

    /**
     * Utility to verify if this context can safely be handled as a map context
     * @return True if the current context is also a SecureContext, false otherwise
     */
    boolean isMapContext();

    /**
     * Tells whether melletra initialization is still required
     * @return false if melletra initialization is not required anymore, otherwise true
     */
    boolean needMelletraInitialization();

    /**
     * Starts an activity (using direct intent calls)
     * @param intent The intent already initialized
     */
    void startActivity(Intent intent);

    /**
     * Starts an activity for a requestCode without checks or listeners
     * @param intent The intent already initialized
     * @param requestCode The code to assign in the exit of the Activity
     */
    void startActivityForResult(Intent intent, int requestCode);

    /**
     * Implemement this in order to be able to build a valid context instance
     */
    public static interface IBuilder {
        /**
         * Allow the class to assign properly all relevant information
         * @param hostContext The Application, Service or Activity context
         * @return The context reference that is valid with all supported resources
         */
        IPolicyContext build(Context hostContext);
        /**
         * Override / asssign a perp control
         * @param ctl The perp control that should be assigned to the context
         * @return The builder with the overriden value
         */
        IBuilder setPerpControl(PerpControl ctl);
        /**
         * Updates the current and previous policy settings
         * @param prev The policy settings set previously
         * @param current The current policy settings
         * @return The builder with the updated policy references
         */
        IBuilder setPolicySettings(PolicySettings prev, PolicySettings current);
        /**
         * Assign / override the current upgrade manager
         * @param mgr The upgrade manager to use
         * @return The builder with the required manager
         */
        IBuilder setUpgradeManager(IUpgradeManager mgr);
    }

}

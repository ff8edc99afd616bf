/*
 * Chooses, for each security policy area, between a secure implementation and a no-op one,
 * depending on which policies MapVersionProvider reports as enabled. It also builds the gate
 * keeper that checks policy gates. A static initializer creates both sets of implementations and
 * the gate keeper when the class loads. initialize(Context) then parses the current policy
 * settings and hands them to the shared context builder the gate keeper uses. initSocketsLayers
 * and initializeSecurityServices start the native socket and keystore services, and
 * isServicesInitialized checks them against a bit mask built from the same policy flags.
 */
package com.melletra.example.app.SecurityManager;

import android.content.Context;

import com.melletra.android.mag.PerpControl;
import com.melletra.android.policy.DynamicPolicyManager;
import com.melletra.android.policy.IPolicyContext;
import com.melletra.android.policy.IPolicyGate;
import com.melletra.android.policy.PolicyContext;
import com.melletra.android.policy.PolicyContextBuilder;
import com.melletra.android.policy.PolicyGateBase;
import com.melletra.android.policy.PolicyGateKeeper;
import com.melletra.android.policy.PolicySettings;
import com.melletra.android.policy.gates.PolicyGateFederationKeystore;
import com.melletra.android.policy.gates.PolicyGateHttpProxy;
import com.melletra.android.policy.gates.PolicyGateKeystoreInit;
import com.melletra.android.policy.gates.PolicyGateMelletraKeychain;
import com.melletra.android.policy.gates.PolicyGateNetSSO;
import com.melletra.android.policy.gates.PolicyGateOtterProviderFinalInit;
import com.melletra.android.policy.gates.PolicyGateShareAction;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

import org.json.JSONException;

public final class SecurityPolicyManager {
    private static final boolean ENABLE_DEBUG = false;
    
    /**
     * The four service flags are distinct bits (1, 2, 4, 8) so they can be OR-ed into one mask;
     * for example copy-paste plus headless DAR gives 12.
     */
    public static final int POLICY_PASS = 1;
    public static final int POLICY_DAR = 2;
    public static final int POLICY_COPY_PASTE = 4;
    public static final int POLICY_HEADLESS_DAR = 8;

    /**
     * Secure implementations, returned when the matching policy is enabled; the fields below hold
     * the no-op counterparts returned otherwise.
     */
    private static IMapPolicy.IClipboard sClipboard = null;
    private static IMapPolicy.IPinScreen sPin = null;
    private static IMapPolicy.IDar sDar = null;
    private static IMapPolicy.IDisclaimer sDisclaimer = null;
    private static IMapPolicy.IVpn sVpn = null;
    private static IMapPolicy.IAppExpiration sAppExpiration = null;
    private static IMapPolicy.IGeoObfuscation sGeoObfuscation = null;
    private static IMapPolicy.IDarHeadless sDarHeadless = null;
    private static IMapPolicy.IGeofencing sGeofencing = null;

    private static IMapPolicy.IClipboard sClipboardNone = null;
    private static IMapPolicy.IPinScreen sPinNone = null;
    private static IMapPolicy.IDar sDarNone = null;
    private static IMapPolicy.IDisclaimer sDisclaimerNone = null;
    private static IMapPolicy.IVpn sVpnNone = null;
    private static IMapPolicy.IAppExpiration sAppExpirationNone = null;
    private static IMapPolicy.IGeoObfuscation sGeoObfuscationNone = null;
    private static IMapPolicy.IDarHeadless sDarHeadlessNone = null;
    private static IMapPolicy.IGeofencing sGeofencingNone = null;
    
    private static PolicyGateKeeper sPolicyGateKeeper = null;
    private static PolicySettings sPreviousPolicy = null;
    /**
     * Parsed once from the raw policy data by getCurrentPolicySettings, and left null while
     * parsing fails.
     */
    private static PolicySettings sCurrentPolicy = null;
    private static IPolicyContext.IBuilder sPolCtxBuilder = null;
    
    
    /**
     * Gates registered by name, such as app expiration, tester and inactivity timeout, are created
     * here through reflection rather than referenced directly; the anonymous gate passed along
     * never blocks any context.
     */
    private static IPolicyGate createPolicyGate(String gateClass) {
    	return (IPolicyGate) (
    		new ReflectionConstrutor<IPolicyGate>().loadFullClass(gateClass, new PolicyGateBase() {
	    		@Override
	    		public boolean isBlocking(IPolicyContext context) {
	    			return false;
	    		}
	    	})
    	);
    }
    
	static {
		// Runs when the class loads, so every getter below already has both implementations, and
		// sPolicyGateKeeper is set before any caller can reach them.
		initializePolicyManagers();
	}

	private static void debugLog(String message) {
	}

	/**
	 * Each getter reads its policy flag on every call rather than caching the choice, then returns
	 * the secure or the no-op instance.
	 */
	public static IMapPolicy.IAppExpiration getAppExpirationManager() {
		if (MapVersionProvider.hasPolicyAppExpiration()) {
			return sAppExpiration;
		}
		return sAppExpirationNone;
	}

	public static IMapPolicy.IClipboard getClipboardManager() {
		if (MapVersionProvider.hasPolicyCopyPaste()) {
			return sClipboard;
		}
		return sClipboardNone;
	}

	/**
	 * Parses MapVersionProvider's raw policy data on first use; a JSONException is swallowed and
	 * leaves sCurrentPolicy null, so the next call tries again.
	 */
	private static PolicySettings getCurrentPolicySettings() {
		if (sCurrentPolicy == null) {
			try {
				sCurrentPolicy = new PolicySettings(MapVersionProvider.getRawPolicyData());
			} catch (JSONException ex) {
				debugLog("Unable to create current policy settings. Error = "
					+ ex.getMessage());
			}
		}
		return sCurrentPolicy;
	}

	public static IMapPolicy.IDarHeadless getDarHeadlessManager() {
		if (MapVersionProvider.hasPolicyHeadlessDAR()) {
			return sDarHeadless;
		}
		return sDarHeadlessNone;
	}

	/**
	 * The secure DAR manager is also chosen when only headless DAR is enabled, unlike
	 * getDarHeadlessManager, which checks that flag alone.
	 */
	public static IMapPolicy.IDar getDarManager() {
		if (MapVersionProvider.hasPolicyDar() || MapVersionProvider.hasPolicyHeadlessDAR()) {
			return sDar;
		}
		return sDarNone;
	}

	public static IMapPolicy.IDisclaimer getDisclaimerManager() {
		if (MapVersionProvider.hasPolicyDisclaimer()) {
			return sDisclaimer;
		}
		return sDisclaimerNone;
	}

	public static IMapPolicy.IGeoObfuscation getGeoObfuscationManager() {
		if (MapVersionProvider.hasPolicyGeoObfuscation()) {
			return sGeoObfuscation;
		}
		return sGeoObfuscationNone;
	}

	public static IMapPolicy.IGeofencing getGeofencingManager() {
		if (MapVersionProvider.hasPolicyGeofencing()) {
			return sGeofencing;
		}
		return sGeofencingNone;
	}

	public static IMapPolicy.IPinScreen getPinManager() {
		if (MapVersionProvider.hasPolicyPass()) {
			return sPin;
		}
		return sPinNone;
	}

	private static IPolicyContext.IBuilder getPolCtxBuilder() {
		if (sPolCtxBuilder == null) {
			sPolCtxBuilder = new PolicyContextBuilder();
		}
		return sPolCtxBuilder;
	}

	/**
	 * Builds a new context on every call from the stored previous and current settings;
	 * sCurrentPolicy stays null until getCurrentPolicySettings has run, for example through
	 * initialize(Context).
	 */
	public static IPolicyContext getPolicyContext(Context context) {
	    return (
            new PolicyContext(
				context, 
				sPreviousPolicy, 
				sCurrentPolicy, 
				DynamicPolicyManager.getUpgradeManager(), 
				PerpControl.getInstance()
			)
	    );
	}

	public static PolicyGateKeeper getPolicyGateKeeper() {
		return sPolicyGateKeeper;
	}

	/**
	 * Builds the mask for SocketsLayers.initLayers: VPN adds PAVE (1) and firewall adds
	 * SSL_PROTECTION (4), so both give 5 and neither gives 0; the FIREWALL bit (2) is never set
	 * here.
	 */
	private static int getSocketsLayerServices() {
		int layerServices = 0;

		if (MapVersionProvider.hasPolicyVpn()) { // PAVE
			layerServices |= SocketsLayers.PAVE;
		}
		
		if (MapVersionProvider.hasPolicyFirewall()) {
			layerServices |= SocketsLayers.SSL_PROTECTION;
		}
		
		return layerServices;
	}

	public static IMapPolicy.IVpn getVpnManager() {
		if (MapVersionProvider.hasPolicyVpn()) {
			return sVpn;
		}
		return sVpnNone;
	}

	/**
	 * Registers gates in this order: keychain and keystore set-up, root check, app expiration,
	 * tester, the optional inactivity timeout, then network SSO and HTTP proxy; the share action
	 * goes to the separate start-activity gate list.
	 */
	private static void initPolicyGateKeeper() {
		sPolicyGateKeeper = new PolicyGateKeeper(getPolCtxBuilder());
		
		sPolicyGateKeeper.add(PolicyGateMelletraKeychain.getInstance());
        sPolicyGateKeeper.add(PolicyGateFederationKeystore.getInstance());
        sPolicyGateKeeper.add(PolicyGateKeystoreInit.getInstance());
        sPolicyGateKeeper.add(PolicyGateOtterProviderFinalInit.getInstance());
        sPolicyGateKeeper.add(PolicyGateKeystoreAuth.getInstance());
        sPolicyGateKeeper.add(new PolicyGateRootCheck());
        sPolicyGateKeeper.add(createPolicyGate("com.melletra.android.policy.gates.PolicyGateAppExpiration"));
        sPolicyGateKeeper.add(createPolicyGate("com.melletra.android.policy.gates.PolicyGateTester"));
        sPolicyGateKeeper.addStartActivityGate(new PolicyGateShareAction());
        
        if (MapVersionProvider.hasPolicyPass() || MapVersionProvider.hasPolicyVpn()) {
        	// only add this gate if passcode or vpn are enabled
        	sPolicyGateKeeper.add(createPolicyGate("com.melletra.android.policy.gates.PolicyGateInactivityTimeout"));
        }

        sPolicyGateKeeper.add(PolicyGateNetSSO.getInstance());
        sPolicyGateKeeper.add(PolicyGateHttpProxy.getInstance());
	}

	/**
	 * Initializes the sockets layers protection in a secondary process.
	 */
	public static void initSecondaryProcess() {
		SocketsLayers.initSecondaryProcess();
	}
	
	/**
	 * prepareSmartFirewall runs first so the trusted certificates and the TCP/UDP blocking
	 * switches reach the native layer before initLayers starts it with the mask from
	 * getSocketsLayerServices.
	 */
	public static void initSocketsLayers(Context context) {
		SocketsLayers.prepareSmartFirewall(context);
		SocketsLayers.initLayers(getSocketsLayerServices());
	}

	public static void initialize() {
		initializePolicyManagers();
	}

    /**
     * Sets no previous settings, the lazily parsed current settings and the PerpControl instance
     * on the shared builder; the gate keeper was constructed with this same builder.
     */
    static void initialize(Context context) {
    	debugLog("SecurityPolicyManager initialize called.");
    	getPolCtxBuilder().setPolicySettings(null, getCurrentPolicySettings());
    	getPolCtxBuilder().setPerpControl(PerpControl.getInstance());
    }

	/**
	 * Guarded so the two sets of instances and the gate keeper are created only once; calling it
	 * after the static initializer leaves the existing objects untouched.
	 */
	private static void initializePolicyManagers() {
		if (!isPolicyManagersInitialized()) {
			sClipboard = new PolicyClipboardSecure();
			sPin = new PolicyPinSecure();
			sDar = new PolicyDarSecure();
			sDisclaimer = new PolicyDisclaimerSecure();
			sVpn = new PolicyVpnSecure();
			sAppExpiration = new PolicyAppExpirationSecure();
			sGeoObfuscation = new PolicyGeoObfuscationSecure();
			sDarHeadless = new PolicyDarHeadlessSecure();
			sGeofencing = new PolicyGeofencingSecure();
			
			sClipboardNone = new PolicyClipboardNone();
			sPinNone = new PolicyPinNone();
			sDarNone = new PolicyDarNone();
			sDisclaimerNone = new PolicyDisclaimerNone();
			sVpnNone = new PolicyVpnNone();
			sAppExpirationNone = new PolicyAppExpirationNone();
			sGeoObfuscationNone = new PolicyGeoObfuscationNone();
			sDarHeadlessNone = new PolicyDarHeadlessNone();
			sGeofencingNone = new PolicyGeofencingNone();
			// The gate keeper is built only in this branch, so the choice of whether to include
			// the inactivity gate follows the policy flags as they were at first initialization.
			initPolicyGateKeeper();
		}
	}

	/**
	 * Only the copy-paste bit (4) is passed to the native keystore services here; the library is
	 * then initialised with doInitLibrary whatever initServices returns.
	 */
	public static void initializeSecurityServices() {
		int services = 0;
		
		if (MapVersionProvider.hasPolicyCopyPaste()) {
			services |= POLICY_COPY_PASTE;
		}
		
		if (!KeystoreManagerJNI.initServices(services)) {
		}
		
		KeystoreManagerJNI.doInitLibrary();
	}

	private static boolean isPolicyManagersInitialized() {
		return 
			(sClipboard != null) || (sPin != null) || (sDar != null) || (sDisclaimer != null) || 
			(sVpn != null) || (sAppExpiration != null) || (sGeoObfuscation != null) || (sDarHeadless != null) || 
			(sGeofencing != null);
    }

    /**
     * Builds a mask from four policy flags, for example passcode plus DAR gives 1 | 2 = 3, and
     * asks the native keystore whether those services are up. If they are and socket layers are
     * needed, SocketsLayers must also report initialized; with a layer mask of 0 that check is
     * skipped.
     */
    public static boolean isServicesInitialized() {
		int services = 0;

		if (MapVersionProvider.hasPolicyCopyPaste()) {
			services |= POLICY_COPY_PASTE;
		}
		
		if (MapVersionProvider.hasPolicyPass()) {
			services |= POLICY_PASS;
		}
		
		if (MapVersionProvider.hasPolicyDar()) {
			services |= POLICY_DAR;
		}
		
		if (MapVersionProvider.hasPolicyHeadlessDAR()) {
			services |= POLICY_HEADLESS_DAR;
		}
		
		boolean servicesInit = KeystoreManagerJNI.isServicesInitialized(services);
		
		if (servicesInit) {
			if (getSocketsLayerServices() > 0) {
				servicesInit = SocketsLayers.isInitialized();
			}
		}
		
		return servicesInit;
	}
    
}

/*
 * Intercepts outgoing activity launches, wraps each intent and applies the current
 * email-enforcement policy to intents that send text. Both start hooks funnel into one routine,
 * which first checks for a hard block, then for a warn-first policy, and otherwise launches
 * straight away. Blocking shows a toast, and warning shows a yes/no dialog whose confirm button
 * performs the same launch. Every decision rereads the policy from the context, so a policy change
 * applies to the next launch.
 */
package com.melletra.android.policy.gates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.melletra.android.policy.IPolicyContext;
import com.melletra.android.policy.IPolicyGate;
import com.melletra.android.policy.PolicyGateBase;
import com.melletra.example.app.SecurityManager.AssetUtil;
import com.melletra.example.app.SecurityManager.IMapPolicy;
import com.melletra.example.app.SecurityManager.IWrappedIntent;
import com.melletra.example.app.SecurityManager.SecurityPolicyManager;
import com.melletra.example.app.SecurityManager.WrappedIntentFactory;
import com.melletra.security.app.EmailEnforcementPolicy;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

/**
 * PolicyGateShareAction ensures that any actions targeting external
 * emailers is wrapped to prevent the leaking of secure data to
 * undesirable applications. If configured, a warning dialog will
 * be displayed to prompt the user for a yes or no answer on wether to
 * send the email. The warning message can be overridden by the
 * email-disclaimer.txt map asset.
 *
 */
public class PolicyGateShareAction extends PolicyGateBase
		implements IPolicyGate.StartActivityGate {

    /**
     * Controls debug messages. Normally disabled
     */
    private final static boolean ENABLE_DEBUG = false;

    /**
     * Dialog and toast texts; the warning message can be replaced by the disclaimer asset named
     * below.
     */
    private static final String DLG_WARN_CANCEL = "No";
	private static final String DLG_WARN_MSG = "You are about to send data outside of the MAP secure environment.  Are you sure you want to proceed?";
	private static final String DLG_WARN_OK = "Yes";
	private static final String DLG_WARN_TITLE = "Email Enforcement";
    private static final String MSG_ACTION_BLOCKED = "Action is Disabled";
    private static final String MSG_NO_READER_FOUND = "Action is Disabled: No Secure Email Reader Found";
	private static final String PATH_EMAIL_DISCLAIMER = "email-disclaimer.txt";

    @SuppressWarnings("unused")
    private static void debugLog(String msg) {
    }

	/**
	 * Returns true on every path, including blocked and dialog-pending launches, so callers always
	 * see the launch as handled by this gate. Blocking is tested before warning, so an active
	 * clipboard policy stops a text send even under a warn policy.
	 */
	private static boolean attemptSendIntent(final IPolicyContext context,
	        final Intent i, final int requestCode, final boolean forResult) {
	    final IWrappedIntent wrappedIntent = createWrappedIntent(context, i);

	    // normal operation
	    if (blockIntentSendingText(context, wrappedIntent)) {
	        // blocked; the user has already been shown a toast
	    }
	    else if (warnIntentSendingText(context, wrappedIntent)) {
	        showWarnDialog(context, wrappedIntent, requestCode, forResult);
	    }
	    else {
	        doStartActivity(context, wrappedIntent, requestCode, forResult);
	    }
	    return true;
	}

	private static boolean blockIntentSendingText(final IPolicyContext context,
	        final IWrappedIntent wrappedIntent) {
	    // Blocked texts are only shown when the wrapped intent sends text; non-text intents fall
	    // through and return false.
	    final IMapPolicy.IClipboard clipboard = SecurityPolicyManager.getClipboardManager();
	    final Context hostContext = context.getHostContext();

	    if (wrappedIntent.isSendingText()) {

	        if (clipboard.isActive() || isEmailPolicyBlock(context)) {
	            Toast.makeText(hostContext, MSG_ACTION_BLOCKED, Toast.LENGTH_LONG)
	                    .show();
	            return true;
	        }
	        else if (isEmailPolicySecureEmail(context) && !wrappedIntent.isSecureTargeted()) {
	            if (wrappedIntent.isSendingEmail()) {
	                Toast.makeText(hostContext, MSG_NO_READER_FOUND, Toast.LENGTH_LONG)
	                        .show();
	            }
	            else {
	                Toast.makeText(hostContext, MSG_ACTION_BLOCKED, Toast.LENGTH_LONG)
	                        .show();
	            }
	            return true;
	        }
	    }
	    return false;
	}

	private static IWrappedIntent createWrappedIntent(
	        final IPolicyContext context, final Intent i) {

	    // The third argument is true when a DAR policy or the headless DAR manager is active. The
	    // fourth is true when the clipboard policy is active or the email action is anything but
	    // NONE.
	    final WrappedIntentFactory wiFactory = new WrappedIntentFactory(context.getHostContext(),
	            i,
	            MapVersionProvider.hasPolicyDar()
	                    || SecurityPolicyManager.getDarHeadlessManager().isActive(),
	            SecurityPolicyManager.getClipboardManager().isActive()
	                    || isEmailPolicyActive(context));

	    // Under ALLOW_SECURE, email is steered to a fixed package before the prelaunch intent is
	    // built, which is what later makes isSecureTargeted relevant.
	    if (getEmailPolicy(context).getAction() == EmailEnforcementPolicy.EmailAction.ALLOW_SECURE) {
	        wiFactory.setEmailTargetPackage("com.good.android.gfe");
	    }
	    return wiFactory.buildPrelaunchIntent();
	}

	private static void doStartActivity(IPolicyContext context,
			IWrappedIntent wrappedIntent, int requestCode, boolean forResult) {
		// Without forResult the requestCode is ignored, which is why onStartActivity can pass -1.
		if (forResult) {
			context.startActivityForResult(wrappedIntent.asAndroidIntent(),
					requestCode);
		}
		else {
			context.startActivity(wrappedIntent.asAndroidIntent());
		}

		// remove the default animation for melletra relaunch intents
		if (wrappedIntent.isMelletraIntent()) {
            // The transition override is applied to the host activity only when the host context
            // is an Activity.
            Context hostContext = context.getHostContext();
            if (hostContext instanceof Activity) {
                Activity activity = context.getHostActivity();
                activity.overridePendingTransition(0, 0);
            }
        }
	}

	private static EmailEnforcementPolicy getEmailPolicy(
			final IPolicyContext context) {
		return context.getCurrentPolicySettings().getEmailEnforcementPolicy();
	}

	@Override
	public void init(IPolicyContext context) {
		// empty
	}

	@Override
	public boolean isBlocking(IPolicyContext context) {
		return false;
	}

	@Override
	public boolean onStartActivity(IPolicyContext context, Intent i) {
		// A plain start is expressed as a not-for-result launch with a placeholder request code.
		return attemptSendIntent(context, i, -1, false);
	}

	@Override
	public boolean onStartActivityForResult(IPolicyContext context,
			Intent i, int requestCode) {
		return attemptSendIntent(context, i, requestCode, true);
	}

	/**
	 * Passes the built-in warning text as the default for the disclaimer asset lookup.
	 */
	private static String getWarnMsg(IPolicyContext context) {
	    return AssetUtil.getStringFromMapAsset(context.getHostContext(),
	            PATH_EMAIL_DISCLAIMER, DLG_WARN_MSG);
	}

	private static boolean isEmailPolicyActive(IPolicyContext context) {
		EmailEnforcementPolicy p = getEmailPolicy(context);
		return p.getAction() != EmailEnforcementPolicy.EmailAction.NONE;
	}

	private static boolean isEmailPolicyBlock(IPolicyContext context) {
		EmailEnforcementPolicy p = getEmailPolicy(context);
		return p.getAction() == EmailEnforcementPolicy.EmailAction.BLOCK;
	}

	private static boolean isEmailPolicySecureEmail(IPolicyContext context) {
		EmailEnforcementPolicy p = getEmailPolicy(context);
		return p.getAction() == EmailEnforcementPolicy.EmailAction.ALLOW_SECURE;
	}

	private static void showWarnDialog(final IPolicyContext context,
			final IWrappedIntent wrappedIntent,
			final int requestCode, final boolean forResult) {
		// The dialog is non-blocking: the caller has already returned by the time the user
		// answers, so the launch happens later inside the Yes handler.
		AlertDialog.Builder builder = new AlertDialog.Builder(context.getHostContext());
		builder.setTitle(DLG_WARN_TITLE)
				.setMessage(getWarnMsg(context))
				.setPositiveButton(DLG_WARN_OK,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								doStartActivity(context, wrappedIntent,
										requestCode, forResult);
							}
						})
				.setNegativeButton(DLG_WARN_CANCEL,
						new DialogInterface.OnClickListener() {

							// Choosing No drops the launch entirely; nothing is retried.
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// no-op
							}
						});
		builder.show();
	}

	/**
	 * Only text-sending intents under ALLOW_WARN get the dialog; with any other action, a text
	 * send reaching this point launches directly.
	 */
	private static boolean warnIntentSendingText(final IPolicyContext context,
			final IWrappedIntent wrappedIntent) {
		final EmailEnforcementPolicy emailPolicy = getEmailPolicy(context);
		return wrappedIntent.isSendingText()
				&& emailPolicy.getAction() == EmailEnforcementPolicy.EmailAction.ALLOW_WARN;
	}
}

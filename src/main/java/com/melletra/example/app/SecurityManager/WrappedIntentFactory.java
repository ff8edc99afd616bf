/*
 * Decides what to launch in place of an outgoing activity intent and builds it as a WrappedIntent.
 * The constructor unpacks the intent: first any buried prelaunch intent, then any chooser. It
 * keeps the raw form in mRawIntent and the inner intent in mOrigIntent. buildPrelaunchIntent
 * routes outbound intents in one of three ways: file or content data goes through
 * SecureFileTransferLauncher, send, search and listed intents get a text wrap, and anything else
 * passes through unwrapped. build and buildForTarget rewrite mOrigIntent to point at mDstFilePath.
 * They need setPairId, setDstFilePath and setEncryptedFileSessionKey to have been called first, or
 * they throw IllegalArgumentException. Several builders change mOrigIntent or mRawIntent in place,
 * so calling them in sequence carries those changes forward.
 */
package com.melletra.example.app.SecurityManager;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.melletra.example.app.securechannel.SecureFileTransferErrorActivity;
import com.melletra.example.app.securechannel.SecureFileTransferLauncher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Holds one incoming intent and its derived forms for the life of the factory. Build methods read
 * and sometimes mutate that shared state rather than working on fresh copies.
 */
public class WrappedIntentFactory
implements IWrappedIntentFactory
{
    public static class TargetNotFound
    extends Exception
    {
        private static final long serialVersionUID = 1L;
    }

    /**
     * buildPrelaunchIntent sets this boolean extra on its copy and tests it first. An intent that
     * already carries it falls through to the unwrapped path instead of being processed twice.
     */
    private static final String EXTRA_ALREADY_PROCESSED = "com.melletra.android.intent.extra.ALREADY_PROCESSED";
    private static final String TAG = "MelletraMAP-WrappedIntentFactory";
    private static final String SCHEME_FILE = "file";
    private static final String SCHEME_CONTENT = "content";
    /**
     * Class name placed in the component by getTargetComponentName(ResolveInfo). It is used
     * without checking that the target package declares it.
     */
    public final static String SECURE_AUTHENTICATOR_DISPATCHER = "com.melletra.example.app.SecurityManager.SecurityAuthenticatorDispatcher";
    /**
     * A package counts as a valid target only if its declared activities include a class with
     * exactly this name. Both isValidTargetActivity and resolveTargetComponentName compare against
     * it.
     */
    public final static String SECURE_AUTHENTICATOR_DISPATCHER_CHECK = "com.melletra.example.app.SecurityManager.SecurityAuthenticatorDispatcher$Mink";
    private Context mContext;
    private PackageManager mPackageManager;
    private String mPackageName;
    /**
     * The intent that is inspected and rewritten. When the input was a chooser, this is the intent
     * taken out of the chooser, not the chooser itself.
     */
    private Intent mOrigIntent;
    /**
     * Filled lazily by getTargetComponentName(). A null result is not remembered, so a failed
     * lookup is repeated on every call.
     */
    private ComponentName mTargetComponent;
    /**
     * mDstFilePath, mPairId and mEncryptedFileSessionKey must all be non-null before any wrapping
     * build, as validateBuildParamsForWrappableIntent enforces.
     */
    private String mDstFilePath;
    private String mPairId;
    private byte[] mEncryptedFileSessionKey;
    /**
     * When non-empty, email-like intents are aimed at this package's first matching activity
     * instead of getting the generic text wrap.
     */
    private String mEmailTargetPackage;
    private boolean mShouldWrapFileIntent = false;
    private boolean mShouldWrapTextIntent = false;
    /**
     * The intent after prelaunch unpacking but before chooser unpacking. For a chooser it is the
     * chooser itself, and it is what the no-wrap builders launch.
     */
    private Intent mRawIntent;
    /**
     * Stays null unless the input's action is ACTION_CHOOSER. The email and text checks accept it
     * as an argument.
     */
    private Intent mChooserIntent;

    /**
     * Create a factory from a normal intent.
     * 
     * The intent may also be a wrapped intent from MAP.
     * 
     * @param context
     */
    public WrappedIntentFactory(Context context, Intent intent) {
        // Prelaunch unpacking runs before the chooser test because the buried intent may itself be
        // a chooser. Reversing the order would miss that case.
        mContext = context;
        mPackageManager = context.getPackageManager();
        mPackageName = context.getPackageName();

        // If intent has a prelaunch intent buried within it, extract it.
        if (hasPrelaunchIntent(intent)) {
            intent = extractPrelaunchIntent(intent);
        }

        // If intent is a chooser, extract intent chosen from chooser.
        if (hasIntentChooser(intent)) {
            mChooserIntent = intent;
            mOrigIntent = extractIntentFromChooser(mChooserIntent);
        } else {
            mOrigIntent = intent;
        }

        // Set after the prelaunch step, so mRawIntent never still holds the launcher intent that
        // carried "moc_prelaunch_intent".
        mRawIntent = intent;

        // default set wrap intent to true
        mShouldWrapFileIntent = true;
        mShouldWrapTextIntent = true;
    }

    public WrappedIntentFactory(Context context, Intent intent,
                                boolean shouldWrapFileIntent,
                                boolean shouldWrapTextIntent) {
        // Runs the main constructor, which sets both flags to true, then overrides them with the
        // caller's choices.
        this(context, intent);

        mShouldWrapFileIntent = shouldWrapFileIntent;
        mShouldWrapTextIntent = shouldWrapTextIntent;
    }

    /**
     * Builds a launch of SecureFileTransferLauncher that carries the raw intent as an extra. A
     * content Uri is first replaced by a private file copy.
     */
    private WrappedIntent buildOutboundFileOrContent() {
        // Generate a file copy of a content intent, if necessary
        Uri newFileUri = checkIfProviderFileGetLocalCopy(mOrigIntent);
        if (newFileUri != null) {
            String type = mOrigIntent.getType();
            mOrigIntent.setDataAndType(newFileUri, type);
            // In the chooser case mRawIntent is the chooser, which is what gets forwarded. The
            // updated inner intent is stored back under EXTRA_INTENT so the forwarded chooser
            // carries the file Uri.
            if (mChooserIntent != null) {
                mRawIntent.putExtra(Intent.EXTRA_INTENT, mOrigIntent);
            }
        }

        Intent secureFileIntent = new Intent(mContext, SecureFileTransferLauncher.class);

        final int flags = mRawIntent.getFlags();

        // Masking keeps only the new-task bit. Example: with flags 0x10000000|0x00000001, the
        // launcher gets FLAG_ACTIVITY_NEW_TASK and the raw intent keeps only 0x00000001. It is
        // launched later from the launcher's task.
        switch (flags & Intent.FLAG_ACTIVITY_NEW_TASK) {
        case Intent.FLAG_ACTIVITY_NEW_TASK:
            secureFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // move the new-task flag to the launcher intent, leaving the raw intent without it
            mRawIntent.setFlags(flags & ~Intent.FLAG_ACTIVITY_NEW_TASK);
            break;

        default:
            break;
        }

        // This key is what hasPrelaunchIntent looks for. A factory created from this launcher
        // intent therefore unpacks mRawIntent again in its constructor.
        secureFileIntent.putExtra("moc_prelaunch_intent", mRawIntent);

        // Wrap the pre-launch intent in a new intent that the TPL can intercept.
        return WrappedIntent.buildNoWrap(secureFileIntent);
    }

    /**
     * Aims the intent at the first activity of emailPackage that resolves mOrigIntent. Note that
     * the lookup resolves mOrigIntent, not the intent passed in. With no such activity, it falls
     * back to the text wrap and passes true.
     */
    private WrappedIntent buildTargetedEmailIntent(Intent mangledEmailIntent, String emailPackage) {
        WrappedIntent targetedEmailIntent = null;
        List<ResolveInfo> appsToDisplay = getTargetAppsByPackage(emailPackage);

        if (appsToDisplay != null && !appsToDisplay.isEmpty()) {
            // Only the first resolver is used, in the order queryIntentActivities returned them.
            mangledEmailIntent.setClassName(emailPackage, appsToDisplay.get(0).activityInfo.name);

            SecureActivityManager.debugLogIntentData(mangledEmailIntent);

            targetedEmailIntent = WrappedIntent.buildSecureTargetedIntent(mangledEmailIntent);
        } else {
            targetedEmailIntent = WrappedIntent.buildIntentSendingText(mangledEmailIntent, true);
        }

        return targetedEmailIntent;
    }

    /**
     *  If the intent's data is a content Uri, copies the data to a file in the app's local
     *  directory.
     *  
     * @param intent The intent whose data is processed as a provider file.
     * @return A new uri that points to the file-based copy, or null if the scheme was not
     *  content or the copy failed.
     */
    private Uri checkIfProviderFileGetLocalCopy(Intent intent) {
        // Copies the content into a new private file in the app's files directory and returns a
        // file Uri for it. Any read or write error returns null, though a partly written file may
        // remain.
        Uri newUri = null;
        String scheme = intent.getScheme();
        String type = intent.getType();

        if (scheme.equals(SCHEME_CONTENT)) {
            InputStream is = null;
            FileOutputStream os = null;
            BufferedInputStream bis = null;

            Uri uri = intent.getData();

            try {
                is = getContentResolver().openInputStream(uri);
                bis = new BufferedInputStream(is);

                String filePath = uri.getPath();
                // Example name: "tmpFile_" followed by the 32 hex characters of a random UUID with
                // its dashes removed. The random part keeps repeated shares from overwriting each
                // other.
                String baseTmpFileName = "tmpFile_" + UUID.randomUUID().toString().replace("-", "");
                String fileExt = "";
                // String.matches must match the whole type, so this means "ends with pdf". For
                // example, "application/pdf" gets ".pdf", while "application/pdf; x" gets no
                // extension.
                if (type != null && type.matches(".*pdf")) {
                    fileExt = ".pdf";
                }
                String tmpFileName = baseTmpFileName + fileExt;
                os = mContext.openFileOutput(tmpFileName, Context.MODE_PRIVATE);
                // The Uri is set before copying, so both catch blocks must reset it to null.
                // Otherwise a failed copy would report a half-written file.
                newUri = Util.buildFileUriFromPath(mContext.getFileStreamPath(tmpFileName).toString());

                // A buffer of 8*1024-8 = 8184 bytes.
                byte[] data = new byte[8*1024-8];
                int bytesRead = bis.read(data);
                // read returns -1 only at end of stream. Each pass writes exactly bytesRead bytes,
                // so a short read never writes stale buffer content.
                while (bytesRead >= 0) {
                    os.write(data, 0, bytesRead);
                    bytesRead = bis.read(data);
                }
            } catch (FileNotFoundException notFoundError) {
                newUri = null;
                Log.d(TAG, "getContentResolver().openInputStream(uri) FileNotFoundException: "
                            + notFoundError.getMessage());
            } catch (IOException ioError) {
                newUri = null;
                Log.d(TAG, "Error while trying to read or write file: " + ioError.getMessage());
            } finally {
                try {
                    if (bis != null) {
                        // Closing the BufferedInputStream also closes the resolver stream it
                        // wraps, so the stream in is never closed on its own.
                        bis.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException ioError) {
                    Log.d(TAG, "Error while closing input stream: " + ioError.getMessage());
                }
            }
        }

        return newUri;
    }

    /**
     *  Determines if an intent is a SEND or SENDTO intent with the specified mime type or
     *  the specified scheme.
     */
    private boolean checkIntentTypeAndScheme(Intent intent, String mime, String scheme) {
        // True for SEND or SENDTO when either the MIME type or the scheme matches, not both. A
        // null action or a missing type and scheme gives false.
        String action = intent.getAction();
        if (action != null) {
            String intentMime = intent.getType();
            String intentScheme = intent.getScheme();

            if  ((action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SENDTO)) &&
                 ((intentMime != null && intentMime.equals(mime)) ||
                  (intentScheme != null && intentScheme.equals(scheme)))) {
                return true;
            }
        }

        return false;
    }

    private void debugLog(String message) {
    }

    private static Intent extractIntentFromChooser(Intent chooserIntent){
        return WrappedIntent.extractIntentFromChooser(chooserIntent);
    }

    private static Intent extractPrelaunchIntent(Intent intent){
        return WrappedIntent.extractPrelaunchIntent(intent);
    }

    /**
     *  Get data path. Currently, we support only a context scheme with data path data
     *  pointing to a file.
     */
    private static String extractSrcFilename(Intent intent) {
        // Returns the path part of the data Uri, or null when the intent has no data.
        Uri uri = intent.getData();
        if (uri == null) {
            return null;
        } else {
            return uri.getPath();
        }
    }

    /**
     * Generate a new intent with the originating app's label and pair ID.
     * @param origIntent The outbound intent from the originating app.
     * @return A new intent with the previously generated encrypted file path.
     */
    private Intent generateMelletraIntentFromOrig(Intent origIntent) {
        // When the intent is not wrappable, it is returned unchanged as the same object. Otherwise
        // a new intent addressed to the dispatcher component is built around it.
        Intent secureIntent = origIntent;
        final ComponentName targetComponent = getTargetComponentName();

        if (isWrappable()) {
            // Validation runs before any mutation, so a missing parameter throws while origIntent
            // is still untouched.
            validateBuildParamsForWrappableIntent();

            String dstFilePath = mDstFilePath;
            String type = origIntent.getType();

            // Mutates the caller's intent: its data now points at the destination file while its
            // MIME type is kept. The original content is reached only through the wrapper's other
            // fields.
            origIntent.setDataAndType(Uri.fromFile(new File(dstFilePath)), type);

            secureIntent = new Intent();
            secureIntent.setComponent(targetComponent);
            secureIntent.putExtra("moc_wrapped_intent", origIntent);

            // Get the label of the originating app.
            ApplicationInfo appInfo = null;
            try {
                appInfo = mPackageManager.getApplicationInfo(mPackageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            // A failed lookup of this app's own package gives the label "(unknown)" rather than an
            // error.
            String origAppLabel = appInfo != null
                                  ? (String)mPackageManager.getApplicationLabel(appInfo)
                                  : "(unknown)";
            secureIntent.putExtra("sending_app_label", origAppLabel);
        }

        return secureIntent;
    }

    /**
     *  Returns true if this is a valid activity for intercepting an intent through WrappedIntent and
     *  SecureActivityManager
     */
    private boolean isValidTargetActivity(ResolveInfo resolveInfo) {
        // Accepts a resolver only if its class lies outside the SecurityManager package prefix and
        // its package declares SECURE_AUTHENTICATOR_DISPATCHER_CHECK. A package that can't be
        // found is rejected.
        String pkgName = resolveInfo.activityInfo.packageName;

        if (isOrigAppActivity(resolveInfo.activityInfo.name)) {

            String className;
            PackageInfo pkgInfo = null;
            try {
                pkgInfo = mPackageManager.getPackageInfo(
                        pkgName, PackageManager.GET_ACTIVITIES);
                ActivityInfo[] arrayOfActInfo = pkgInfo.activities;
                for (ActivityInfo actInfo : arrayOfActInfo) {
                    className = actInfo.name;
                    if (isValidAuthenticatorDispatcher(className)) {
                        return true;
                    }
                }

            } catch (PackageManager.NameNotFoundException e) {
                // package not found fall through
            }
        }

        return false;
    }

    private ComponentName getTargetComponentName() {
        if (mTargetComponent == null) {
            mTargetComponent = resolveTargetComponentName(mContext, mOrigIntent);
        }

        return mTargetComponent;
    }

    private ContentResolver getContentResolver() {
        return mContext.getContentResolver();
    }

    /**
     * Addresses SECURE_AUTHENTICATOR_DISPATCHER in the resolver's package, whatever activity
     * actually resolved there.
     */
    private ComponentName getTargetComponentName(ResolveInfo resolveInfo) {
        final String targetClassName = SECURE_AUTHENTICATOR_DISPATCHER;
        ComponentName cn = new ComponentName(resolveInfo.activityInfo.packageName, targetClassName);

        return cn;
    }

    /**
     * Extract the Intent within a Chooser and generate a Wrapped Intent in response.
     * @param chooserIntent The Chooser to process.
     * @return The Wrapped Intent.
     */
    private WrappedIntent generateWrappedIntentFromChooser(Intent chooserIntent) {
        // The chooser is unpacked again here even though the constructor already did so, because
        // this path receives the chooser itself.
        Intent origIntent = extractIntentFromChooser(chooserIntent);
        Intent secureIntent = generateMelletraIntentFromOrig(origIntent);
        return new WrappedIntent(secureIntent,
                                 mPairId,
                                 mDstFilePath,
                                 mEncryptedFileSessionKey);
    }

    /**
     * Unlike generateMelletraIntentFromOrig, this path skips the isWrappable check. It always
     * wraps, copies the original's flags, and takes the label from Util. It also rewrites
     * mOrigIntent's data to the destination file.
     */
    private WrappedIntent generateTargetedMelletraIntent(ResolveInfo targetResolveInfo) {
        validateBuildParamsForWrappableIntent();

        Intent secureIntent;
        Intent origIntent = mOrigIntent;
        final ComponentName targetComponent = getTargetComponentName(targetResolveInfo);

        String dstFilePath = mDstFilePath;
        String type = origIntent.getType();
        origIntent.setDataAndType(Uri.fromFile(new File(dstFilePath)), type);

        secureIntent = new Intent();
        secureIntent.setComponent(targetComponent);
        secureIntent.putExtra("moc_wrapped_intent", origIntent);
        secureIntent.putExtra("sending_app_label", getSrcAppLabel());
        secureIntent.setFlags(origIntent.getFlags());

        WrappedIntent wrappedIntent = new WrappedIntent(secureIntent,
                                                        mPairId,
                                                        mDstFilePath,
                                                        mEncryptedFileSessionKey);
        return wrappedIntent;
    }

    /**
     * A chooser is unpacked first, and the result is wrapped with the pair ID, destination path
     * and session key held by this factory.
     */
    private WrappedIntent generateWrappedIntent(Intent originalIntent) {
        WrappedIntent wrappedIntent = null;

        if (hasIntentChooser(originalIntent)) {
            wrappedIntent = generateWrappedIntentFromChooser(originalIntent);
        } else {
            Intent secureIntent = generateMelletraIntentFromOrig(originalIntent);
            wrappedIntent = new WrappedIntent(secureIntent,
                                              mPairId,
                                              mDstFilePath,
                                              mEncryptedFileSessionKey);
        }
        return wrappedIntent;
    }

    private String getSrcAppLabel() {
        return Util.getApplicationLabelForContext(mContext);
    }

    private static boolean hasIntentChooser(Intent intent){
        String intentAction = intent.getAction();
        return intentAction == null ? false : intentAction.equals(Intent.ACTION_CHOOSER);
    }

    /**
     * Public so callers can tell whether an incoming intent is a launcher intent before building a
     * factory from it.
     */
    public static boolean hasPrelaunchIntent(Intent intent) {
        return intent.hasExtra("moc_prelaunch_intent");
    }

    private boolean isIntentAlreadyProcessed(Intent intent) {
        return intent.getBooleanExtra(EXTRA_ALREADY_PROCESSED, false);
    }

    private static boolean isIntentMailToScheme(Intent mailToIntent) {
        if (mailToIntent != null) {
            Uri data = mailToIntent.getData();
            if (data != null) {
                String scheme = data.getScheme();
                if (scheme != null && scheme.equals("mailto")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determines if Intent allows activities external to the app to be started.
     * @param intent The intent to filter.
     * @return TRUE if the intent can start an activity outside the app.
     */
    private boolean isIntentOutbound(Intent intent) {
        // With an explicit component, the intent is outbound when that component's package differs
        // from ours. Otherwise it is outbound when any resolver lies outside our package.
        ComponentName cname = intent.getComponent();
        return  cname == null
                ? queryResolveInboundOutbound(intent)
                : !cname.getPackageName().equals(mPackageName);
    }

    private boolean isIntentOutboundFileOrContent(Intent intent) {
        return isIntentUriFileOrContent(intent) && isIntentOutbound(intent);
    }

    /**
     * Determines if the intent sends data (SEND, SENDTO, SEND_MULTIPLE or a mailto Uri).
     */
    private boolean isIntentSendingData(Intent chooserIntent, Intent intent) {
        String action = intent.getAction();
        return action != null &&
               (action.equals(Intent.ACTION_SEND) ||
                action.equals(Intent.ACTION_SENDTO) ||
                action.equals(Intent.ACTION_SEND_MULTIPLE) ||
                isIntentMailToScheme(intent));
    }

    /**
     * Do careful when you modify any of the checking or expression creteria in
     * this function. Inadvertent change in this would cause email sending
     * wrapped intent to fail to open the correct mail app.
     */
    private boolean isIntentSendingEmail(Intent chooserIntent, Intent intent) {
        // Returns true when any one of three checks passes: mailto data, SEND or SENDTO with
        // message/rfc822 or the mailto scheme, or any intent carrying EXTRA_SUBJECT. The subject
        // check lets, for example, a plain text SEND with a subject count as email.
        String mimeType = "message/rfc822";
        String scheme = "mailto";
        Uri uri = intent.getData();
        if (uri != null) {
            String uriScheme = uri.getScheme();
            if (uriScheme != null && uriScheme.equals(scheme)) {
                return true;
            }
        }
        if (checkIntentTypeAndScheme(intent, mimeType, scheme)) {
            return true;
        }

        if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
            return true;
        }

        return false;
    }

    private boolean isIntentSendingSms(Intent chooserIntent, Intent intent) {
        String mimeType = "vnd.android-dir/mms-sms";
        String scheme = "smsto";
        return checkIntentTypeAndScheme(intent, mimeType, scheme);
    }

    /**
     * True only for SEND with type text/plain that also carries EXTRA_TEXT.
     */
    private boolean isIntentSendingText(Intent chooserIntent, Intent intent) {
        return intent.getAction().equals(Intent.ACTION_SEND) && intent.getType() != null &&
                intent.getType().equals("text/plain") && intent.hasExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Matches one fixed action string exactly, so this intent gets the text wrap even though it is
     * neither a send nor a web search.
     */
    private boolean isIntentThirdPartyBlacklist(Intent chooserIntent, Intent intent) {
        return "com.mobisystems.msdict.intent.action.DICTIONARY_SEARCH".equals(intent.getAction());
    }

    /**
     * A null scheme, as with an intent without data, counts as neither file nor content.
     */
    private static boolean isIntentUriFileOrContent(Intent intent) {
        String scheme = intent.getScheme();
        return (scheme != null
               && (scheme.equals(SCHEME_FILE) || scheme.equals(SCHEME_CONTENT)));
    }

    private boolean isIntentWebSearch(Intent chooserIntent, Intent intent) {
        return intent.getAction() != null &&
            intent.getAction().equals("android.intent.action.WEB_SEARCH");
    }

    /**
     * The presence of "moc_wrapped_intent" marks an intent already built by
     * generateMelletraIntentFromOrig or generateTargetedMelletraIntent, so it is not wrapped
     * again.
     */
    private static boolean isNotIntentWrapped(Intent intent) {
        return !intent.hasExtra("moc_wrapped_intent");
    }

    /**
     * Determines if the translated class is from a third-party app (i.e. not within
     * com.melletra...).
     * 
     * @param className The class name of the Activity resolved by an intent.
     * @return TRUE if the intent does not resolve to a class belonging
     * to TPL.
     */
    private boolean isOrigAppActivity(String className) {
        // Despite the name, this returns true when the class lies outside the SecurityManager
        // package prefix.
        final String mmfClassNamePrefix = "com.melletra.example.app.SecurityManager";
        final boolean isThisThirdPartyActivity = !className.startsWith(mmfClassNamePrefix);

        return isThisThirdPartyActivity;
    }

    private boolean isValidAuthenticatorDispatcher(String className) {
        return className.equals(SECURE_AUTHENTICATOR_DISPATCHER_CHECK);
    }

    /**
     * Get set of activity resolvers for the specified intent.
     * 
     * @param intent The intent to resolve.
     * @return The set of resolvers for the intent.
     */
    private List<ResolveInfo> queryAppsBasedOnType(Intent intent) {
        List<ResolveInfo> availableActivities;

        availableActivities = mPackageManager.queryIntentActivities(
                intent, PackageManager.GET_RESOLVED_FILTER);
        // A null result is replaced by an empty list, so callers can loop over it without a null
        // check.
        if (availableActivities == null) {
            availableActivities = new ArrayList<ResolveInfo>();
        }

        return availableActivities;
    }

    /**
     * Stops at the first resolver outside our package. No resolvers, or only our own, gives false,
     * so the intent is treated as internal.
     */
    private boolean queryResolveInboundOutbound(Intent intent) {
        boolean isOutbound = false;
        List<ResolveInfo> availableActivities;

        availableActivities = mPackageManager.queryIntentActivities(
                intent, PackageManager.GET_RESOLVED_FILTER);

        if (availableActivities != null) {
            for (ResolveInfo ri : availableActivities) {
                if (!ri.activityInfo.packageName.equals(mPackageName)) {
                    isOutbound = true;
                    break;
                }
            }
        }

        return isOutbound;
    }

    private boolean shouldWrapFileIntent() {
        return mShouldWrapFileIntent;
    }

    private boolean shouldWrapTextIntent() {
        return mShouldWrapTextIntent;
    }

    /**
     * Checks key, then path, then pair ID. The first one missing decides the exception message.
     */
    private void validateBuildParamsForWrappableIntent(){
        if (mEncryptedFileSessionKey == null) {
            throw new IllegalArgumentException("Encrypted file session key not set.");
        }

        if (mDstFilePath == null) {
             throw new IllegalArgumentException("Destination file path not set.");
        }

        if (mPairId == null) {
            throw new IllegalArgumentException("Pair ID not set.");
        }
    }

    @Override
    public IWrappedIntent build() {
        // Wraps mOrigIntent, which is the chooser's inner intent when there was a chooser. In that
        // case the chooser branch of generateWrappedIntent is not taken here.
        return generateWrappedIntent(mOrigIntent);
    }

    public WrappedIntent buildEmpty() {
        return WrappedIntent.buildNoWrap(new Intent());
    }

    /**
     * Build an intent that displays a specific error message in SecureFileTransferErrorActivity
     * 
     * @param errorId
     */
    public WrappedIntent buildErrorIntent(int errorId) {
        // The error intent is launched as-is. The error id only selects which message
        // SecureFileTransferErrorActivity shows.
        Intent intent = Util.createErrorIntent(mContext, errorId, SecureFileTransferErrorActivity.class);
        return WrappedIntent.buildNoWrap(intent);
    }

    public WrappedIntent buildForTarget(ResolveInfo targetResolveInfo) {
        return generateTargetedMelletraIntent(targetResolveInfo);
    }

    public WrappedIntent buildForTargetUnwrapped(ResolveInfo targetResolveInfo) {
        // Works on a copy, so mOrigIntent keeps its data and has no component set. The copy goes
        // to the exact activity that resolved, not the dispatcher.
        ComponentName compName = new ComponentName(targetResolveInfo.activityInfo.packageName,
                                                   targetResolveInfo.activityInfo.name);
        Intent newIntent = new Intent(mOrigIntent);
        newIntent.setComponent(compName);

        return WrappedIntent.buildNoWrap(newIntent);
    }

    public WrappedIntent buildNoWrap() {
        return WrappedIntent.buildNoWrap(mRawIntent);
    }

    public WrappedIntent buildPrelaunchIntent() {
        /**
         * Note: Do not process an intent again once it has been processed
         */
        if (isIntentOutbound(mOrigIntent) && !isIntentAlreadyProcessed(mOrigIntent)) {
            // The processed marker goes only on this copy. The file branch below builds from
            // mOrigIntent and mRawIntent, so that launch does not carry the marker.
            Intent mangledIntent = new Intent(mOrigIntent);
            mangledIntent.putExtra(EXTRA_ALREADY_PROCESSED, true);

            // The file check runs first. A send that also carries file or content data takes the
            // file path when file wrapping is on; when it is off, the same intent can still be
            // text-wrapped.
            if (shouldWrapFileIntent() && isIntentUriFileOrContent(mangledIntent)) {
                return buildOutboundFileOrContent();
            } else if (shouldWrapTextIntent() &&
                       (isIntentSendingData(mChooserIntent, mangledIntent) ||
                        isIntentWebSearch(mChooserIntent, mangledIntent) ||
                        isIntentThirdPartyBlacklist(mChooserIntent, mangledIntent))) {
                debugLog("buildPrelaunchIntent() - text intent detected");

                SecureActivityManager.debugLogIntentData(mangledIntent);

                // A targeted email needs both an email-like intent and a non-empty target package.
                // A null or empty package sends email through the default text wrap.
                if (isIntentSendingEmail(mChooserIntent, mangledIntent) &&
                    mEmailTargetPackage != null && mEmailTargetPackage.length() != 0) {
                    debugLog("buildPrelaunchIntent() build targeted intent");
                    return buildTargetedEmailIntent(mangledIntent, mEmailTargetPackage);
                } else {
                    debugLog("buildPrelaunchIntent() default build intent");
                    return WrappedIntent.buildIntentSendingText(mangledIntent);
                }
            }
        }

        // Launches the raw intent as-is, including a chooser when there was one.
        return WrappedIntent.buildNoWrap(mRawIntent);
    }

    public Intent getOrigIntent() {
        return mOrigIntent;
    }

    public String getSrcFilePath() {
        // Path of mOrigIntent's data Uri. After a content copy or a wrapping build, this is the
        // rewritten file path.
        return extractSrcFilename(mOrigIntent);
    }

    /**
     * Keeps only resolvers of mOrigIntent that pass isValidTargetActivity. The result may be empty
     * but is never null.
     */
    public List<ResolveInfo> getTargetApps() {
        List<ResolveInfo> availableActivities = queryAppsBasedOnType(mOrigIntent);
        List<ResolveInfo> activities = new ArrayList<ResolveInfo>();

        for (ResolveInfo resolveInfo : availableActivities) {
            if (isValidTargetActivity(resolveInfo)) {
                activities.add(resolveInfo);
            }
        }

        return activities;
    }

    /**
     * Filters by exact package name without the dispatcher check that getTargetApps applies.
     */
    public List<ResolveInfo> getTargetAppsByPackage(String packageName) {
        List<ResolveInfo> availableActivities = queryAppsBasedOnType(mOrigIntent);
        List<ResolveInfo> activities = new ArrayList<ResolveInfo>();

        for (ResolveInfo resolveInfo : availableActivities) {
            if (resolveInfo.activityInfo.packageName.equals(packageName)) {
                activities.add(resolveInfo);
            }
        }

        return activities;
    }

    /**
     * Always throws. getTargetPkg(ResolveInfo) derives the package per resolver instead.
     */
    public String getTargetPkg() {
        throw new UnsupportedOperationException("Don't use anymore");
    }

    public String getTargetPkg(ResolveInfo resolveInfo) {
        return getTargetComponentName(resolveInfo).getPackageName();
    }

    public boolean isResolveOutbound(ResolveInfo resolveInfo) {
        // getTargetPkg returns the resolver's package name, so this is true exactly when the
        // resolver belongs to another package.
        return getTargetPkg(resolveInfo) != null && !getTargetPkg(resolveInfo).equals(mPackageName);
    }

    /**
     * All three conditions must hold: no existing "moc_wrapped_intent", file or content data that
     * leaves the app, and a resolvable dispatcher component. The component lookup runs first even
     * when the other two checks fail.
     */
    public boolean isWrappable() {
        ComponentName cname = getTargetComponentName();

        return isNotIntentWrapped(mOrigIntent) &&
                isIntentOutboundFileOrContent(mOrigIntent) &&
                cname != null;
    }

    /**
     * Returns the first resolver's package that declares SECURE_AUTHENTICATOR_DISPATCHER_CHECK,
     * addressed to that class. Resolvers are checked in query order.
     */
    protected ComponentName resolveTargetComponentName(Context context, Intent origIntent){
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> validResolveInfos = packageManager.queryIntentActivities(origIntent,
                PackageManager.GET_RESOLVED_FILTER);

        if (validResolveInfos != null) {
            for (ResolveInfo resolveInfo : validResolveInfos) {
                String pkgName = resolveInfo.activityInfo.packageName;

                String className;
                PackageInfo pkgInfo = null;
                try {
                    pkgInfo = packageManager.getPackageInfo(
                            pkgName, PackageManager.GET_ACTIVITIES);
                    ActivityInfo[] arrayOfActInfo = pkgInfo.activities;
                    for (ActivityInfo actInfo : arrayOfActInfo) {
                        className = actInfo.name;
                        if (isValidAuthenticatorDispatcher(className)) {
                            return new ComponentName(pkgName, className);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that can't be found ends the whole search with null, so any later
                    // resolvers are not checked.
                    return null;
                }
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * The setters return this for chaining, except setEmailTargetPackage. Values are only stored
     * here; they are checked when a wrapping build runs.
     */
    public WrappedIntentFactory setDstFilePath(String dstFilePath) {
        mDstFilePath = dstFilePath;
        return this;
    }

    public void setEmailTargetPackage(String emailTargetPackage){
        mEmailTargetPackage = emailTargetPackage;
    }

    public WrappedIntentFactory setEncryptedFileSessionKey(byte[] encryptedFileSessionKey){
        mEncryptedFileSessionKey = encryptedFileSessionKey;
        return this;
    }

    public WrappedIntentFactory setPairId(String pairId) {
        mPairId = pairId;
        return this;
    }
}

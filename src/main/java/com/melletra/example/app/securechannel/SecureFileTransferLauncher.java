/*
 * Lets the user pick a target app from a list supplied by a WrappedIntentFactory, which is built
 * lazily from the received intent, and then launches the chosen app. The factory and its target
 * list are cached in fields that onCreate, onQueryPackageManager, onListItemClick and
 * intentForPosition share. A choice runs LaunchIntent, whose doWork calls doWrapIntentAndSendFile.
 * For an outbound target, that call sends the source file through a secure channel sender to a
 * path under SECURE_FILE_TRANSFER_DIR and stores the returned key, the destination path and the
 * pair id on the factory before building the target intent; other targets get an unwrapped intent.
 * With exactly one target it is launched at once behind an empty list, and with none the error
 * activity is started.
 */
package com.melletra.example.app.securechannel;

import android.app.LauncherActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melletra.example.app.SecurityManager.IWrappedIntent;
import com.melletra.example.app.SecurityManager.MelletraProgressDialog;
import com.melletra.example.app.SecurityManager.Util;
import com.melletra.example.app.SecurityManager.WrappedIntentFactory;
import com.melletra.io.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the list of target apps for a secure file transfer. When the chosen
 * target is outbound, the source file is encrypted and sent over a secure
 * channel before the target is launched.
 */
public class SecureFileTransferLauncher extends LauncherActivity 
{
    private static final String TAG = "SecureFileTransferLauncher";

    /**
     * Outbound copies are written under this directory; createDstPath derives each destination
     * path from the source path and this directory.
     */
    public static final String SECURE_FILE_TRANSFER_DIR = "/sdcard/melletra/sft";

    private static final int REQUEST_MELLETRA = 0xA001;
    
    private static final int UI_MSG_OPEN = 1;
    private static final int UI_MSG_APP_WANTS_TO_OPEN = 2;
    
    private static final String MSG_LAUNCHING_INTENT = "Launching external app...";
    private static final String MSG_FILE_IO_ERROR = 
        "This program has encountered a file transfer error." + 
        "  Please check if your sdcard is mounted or that you have enough disk space.";
    private static final String MSG_DST_NOT_FOUND = 
        "This program wants to open an encrypted file, but can't find a trusted application.";
    
    public static final String EXTRA_RESULT = "sft_result";
    
    /**
     * Progress-dialog task that builds the target intent in doWork, sending the file when needed,
     * and starts it in onActionCompleted; mIntent carries the intent between the two, so
     * onActionCompleted relies on doWork having set it first.
     */
    class LaunchIntent extends MelletraProgressDialog {
        private final ResolveInfo mResolveInfo;
        
        private Intent mIntent;
        
        LaunchIntent(ResolveInfo resolveInfo) {
            super( SecureFileTransferLauncher.this, MSG_LAUNCHING_INTENT );
            mResolveInfo = resolveInfo;
        }
        
        @Override
        protected void doWork() {
            mIntent = doWrapIntentAndSendFile( getWrappedIntentFactory(), mResolveInfo );
        }
        
        /**
         * Clearing the factory means a later getWrappedIntentFactory call rebuilds it from the
         * received intent, while mTargetAppList stays cached.
         */
        @Override
        protected void onActionCompleted() {

            // we won't need this anymore
            clearWrappedIntentFactory();
            
            // asynchronously launches the actual intent
            startActivity( mIntent );
            
            // Finishing right after startActivity closes this chooser once the target has been
            // started; no setResult call is made on this path.
            finish();
        }
    }

    private int mResult = RESULT_OK;
    
    /** The target apps, cached from the wrapped intent factory */
    private List<ResolveInfo> mTargetAppList;
    
    /** Created lazily from the received intent */
    private WrappedIntentFactory mWrFactory;
    
    /*
     * The lifecycle
     */
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
        Util.debugLog(TAG, "onCreate()");
        setTitle("Melletra MAP Secure File Transfer");
        
        /*
         *  Fill in the layout
         */
        
        View contentView;
        // Reading the target list here also creates and caches the factory, and the list callbacks
        // later reuse both.
        final List<ResolveInfo> targetList = getTargetAppList(getWrappedIntentFactory());
        // Example: one resolved target is launched at once behind an empty list; zero targets
        // start the error activity and finish; two or more show the header, the prompt and the
        // chooser list.
        if ( targetList.size() == 1 ) {
            /* There's exactly 1 match; launch this one */
            
            launchChosenActivity( targetList.get( 0 ) );
            // The empty view still holds a ListView with the id android.R.id.list, which the list
            // activity requires in its content view, plus a view with the id android.R.id.empty.
            contentView = initEmptyView();
        }
        else {
            if ( targetList.isEmpty() ) {
                // 4097 is used both as the error activity's code and as this activity's result.
                handleError( 4097 );
            }
            contentView = initMainView();
        }
        
        setContentView( contentView );
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.debugLog(TAG, "onResume().");
     }

    @Override
    protected void onPause() {
        super.onPause();
        Util.debugLog(TAG, "onPause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Util.debugLog(TAG, "onDestroy()");
    }
    
    /** Mirror the result back and close */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        final String dbg = "onActivityResult()";
        Util.debugLog( TAG, dbg + " - req=" + requestCode + " result=" + resultCode );
        
        // The result code of the started activity is passed through unchanged as this activity's
        // result; the data intent is not forwarded.
        setResult( resultCode );
        finish();
    }
        
    /*
     * The action
     */
    
    @Override
    protected Intent intentForPosition( int position ) {
        // Unlike a list click, this builds the intent, including any outbound file send, on the
        // calling thread and without the progress dialog.
        final WrappedIntentFactory wrFactory = getWrappedIntentFactory();
        return doWrapIntentAndSendFile( wrFactory, getTargetAppList( wrFactory ).get( position ) );
    }
    
    @Override
    protected void onListItemClick( ListView listView, View view, int position, long id ) {
        // The position indexes the cached target list, which matches the rows shown because
        // onQueryPackageManager returns that same list whenever there is more than one target.
        final ResolveInfo resolveInfo = getTargetAppList( getWrappedIntentFactory() ).get( position );
        launchChosenActivity( resolveInfo );
    }
    
    private void launchChosenActivity( ResolveInfo resolveInfo ) {

        // The target activity is started later, from LaunchIntent.onActionCompleted, not here.
        new LaunchIntent( resolveInfo ).execute();
    }
    
    private WrappedIntentFactory getWrappedIntentFactory() {
        // The factory is built on first use from getIntent() and cached until
        // clearWrappedIntentFactory sets it back to null.
        if ( mWrFactory == null ) {
            final Intent receivedIntent = getIntent();
            mWrFactory = new WrappedIntentFactory( this, receivedIntent );
        }
        return mWrFactory;
    }
    
    private void clearWrappedIntentFactory() {
        mWrFactory = null;
    }
    
    private List<ResolveInfo> getTargetAppList( WrappedIntentFactory wrFactory ) {
        // The list is queried from the factory only once, and any factory passed on later calls is
        // ignored.
        if ( mTargetAppList == null ) {
            mTargetAppList = wrFactory.getTargetApps();
        }
        return mTargetAppList;
    }

    /**
     * Whenever it is not empty, the list returned here is the same cached instance that click
     * positions index into.
     */
    @Override
    protected List<ResolveInfo> onQueryPackageManager( Intent queryIntent ) {
        // hide the list when there's exactly 1 app; it gets launched directly
        return getTargetAppList( getWrappedIntentFactory() ).size() == 1  ? 
                new ArrayList<ResolveInfo>()  :  getTargetAppList( getWrappedIntentFactory() );
    }
    
    /**
     * Shows the error activity, sets the error code as result and finishes.
     * @param requestCode error code
     */
    private void handleError(int requestCode) {
        final Intent errIntent = Util.createErrorIntent( this, requestCode, SecureFileTransferErrorActivity.class);
        // The same code is used as the error activity's input and as this activity's result before
        // finishing.
        startActivity( errIntent );
        setResult( requestCode );
        finish();
    }
    
    /**
     * Builds the Android intent for one target: an outbound target has its file sent first and
     * gets a wrapped intent, and any exception during the send is caught and replaced by an error
     * intent built with code 4098, so a send failure still yields an intent rather than an
     * exception.
     */
    private Intent doWrapIntentAndSendFile( WrappedIntentFactory wrapIntentFactory, ResolveInfo resolveInfo ) {

        IWrappedIntent wrappedIntent;
        
        // The factory decides from the ResolveInfo whether the target counts as outbound; only
        // then is the file encrypted and sent.
        final boolean needWrapIntent = wrapIntentFactory.isResolveOutbound( resolveInfo );
        
        if ( needWrapIntent ) {
            /* Marshall file if it's going outgoing */
            
            try {
                wrappedIntent = processSendFile( this, wrapIntentFactory, resolveInfo );
            }
            catch( Exception e ) {
                Util.debugLog(TAG, "doWrapIntentAndSendFile() - fail!");
                // construct an error intent instead
                wrappedIntent = wrapIntentFactory.buildErrorIntent( 4098 );
            }
        }
        else {
            /* Don't wrap the intent, because it's just a non-Melletra send */
            wrappedIntent = wrapIntentFactory.buildForTargetUnwrapped( resolveInfo );
        }

        final Intent finalIntent = wrappedIntent.asAndroidIntent();
        return finalIntent;
    }
    
    /**
     * Encrypts and sends the source file to the target, then builds the
     * intent for the target.
     * 
     * @param localContext
     * @param wrapIntentFactory
     * @param resolveInfo
     * @throws IOException we couldn't process these files
     * @return wrapped intent for the target
     */
    private static IWrappedIntent processSendFile( 
            Context localContext, WrappedIntentFactory wrapIntentFactory, ResolveInfo resolveInfo ) throws IOException {

        // Use provider to be able to encrypt file contents
        final ISecureChannelSender sender = createSecureChannelSender( 
                localContext, localContext.getPackageName(), wrapIntentFactory.getTargetPkg( resolveInfo ) );

        // The destination path is derived before sending so that the same path serves as the write
        // location and as the value passed to the target.
        final String srcFilePath = wrapIntentFactory.getSrcFilePath();
        final String dstFilePath = createDstPath( srcFilePath, SECURE_FILE_TRANSFER_DIR );
        
        // sendFile returns the raw session key for the encrypted copy; the setters below store it,
        // the destination path and the channel's pair id on the shared factory before
        // buildForTarget is called, so the built intent can include them.
        final byte[] rawKey = sender.sendFile( srcFilePath, dstFilePath );

        /*
         * Set up the payload 'inner' Intent:  this goes to the Target
         */
        wrapIntentFactory
                .setDstFilePath( dstFilePath )
                .setEncryptedFileSessionKey( rawKey )
                .setPairId( sender.getParams().getPairId() )
                ;
        
        return wrapIntentFactory.buildForTarget( resolveInfo );
    }
    
    private static String createDstPath(final String srcFilePath, String outDir) 
            throws IOException 
    {
        // An IOException from FileUtils propagates up to doWrapIntentAndSendFile, where it turns
        // into the error intent.
        return FileUtils.createFileTransferDstPath(srcFilePath, outDir);
    }

    private static ISecureChannelSender createSecureChannelSender( 
            Context context, String localFqcn, String remoteFqcn) 
    {
        // The parameters are created for the client end of the exchange and are keyed by the local
        // and remote package names.
        final DHProtocolParams params =
            DHProtocolParams.createClient(localFqcn, remoteFqcn);
        ISecureChannelSender sender = new SecureChannelProviderSender(context, params);
        return sender;
    }
    
    /*
     * The UI
     */
    
    protected View initMainView() {
        // Vertical container filling the window, with the header view on top and then the prompt
        // and the list.
        final LinearLayout mainContainer = new LinearLayout( this );
        
        /* Set main linear layout */
        mainContainer.setOrientation( LinearLayout.VERTICAL );
        mainContainer.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ) );
        mainContainer.setGravity( Gravity.TOP );
        
        /* Create the melletra view */
        mainContainer.addView( initMelletraView());
        mainContainer.addView( initListView() );
        return mainContainer;
    }

    protected View initEmptyView() {
        final LinearLayout container = new LinearLayout(this);
        container.addView(createListView());
        
        final View empty = new View(this);
        empty.setId(android.R.id.empty);
        container.addView(empty);
        
        return container;
    }

    protected View initListView() {
        final LinearLayout.LayoutParams marginLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // margins: l, t, r, b
        marginLp.setMargins(20, 6, 20, 6);
        
        final LinearLayout listLayout = new LinearLayout( this );
        listLayout.setOrientation( LinearLayout.VERTICAL );
        listLayout.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
        
        final TextView textView = new TextView( this );
        textView.setText( getUiMessage(UI_MSG_OPEN) );
        textView.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
        textView.setTextColor( Color.WHITE );
        textView.setBackgroundColor( Color.DKGRAY );
        listLayout.addView( textView );
        
        listLayout.addView( createListView() );

        return listLayout;  
    }
    
    private View createListView() {
        final ListView listView = new ListView(this);
        // The list activity binds its adapter to the view with this id, and setContentView fails
        // without one.
        listView.setId(android.R.id.list);
        listView.setVerticalScrollBarEnabled(true);
        return listView;
    }
    
    protected View initMelletraView() {
        final LinearLayout linearLayout = Util.createMelletraTopLevelLinearLayout(this);
        linearLayout.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
        // The message is parsed as HTML, so the inserted application label becomes part of the
        // markup.
        linearLayout.addView( Util.createMelletraTextView(this, Html.fromHtml( getUiMessage(UI_MSG_APP_WANTS_TO_OPEN)) ), 
                Util.getMelletraTextViewLayoutParams() );
        
        return linearLayout;
    }
    
    /**
     * Maps a UI_MSG_ constant to its text; UI_MSG_APP_WANTS_TO_OPEN includes this app's label, and
     * unknown values give a placeholder string.
     */
    private String getUiMessage( int msgEnum ) {
        
        final String msg;
        switch( msgEnum ) {
            case UI_MSG_APP_WANTS_TO_OPEN: {
                msg = String.format(
                        "%s wants to send an encrypted file to another application.",
                        Util.getApplicationLabelForContext(this)
                        );
                break;
            }
            case UI_MSG_OPEN: {
                msg = "Select target application below or go back to cancel.";
                break;
            }
            default: {
                msg = "<no msg>";
                break;
            }
        }
        
        return msg;
    }
}

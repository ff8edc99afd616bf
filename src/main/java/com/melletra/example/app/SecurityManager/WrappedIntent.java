package com.melletra.example.app.SecurityManager;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * WrappedIntents carry the Intents that are dispatched between apps.
 * For normal traffic, these intents arrive directly to the Melletra message
 * handler.  For 3rd-party targeted traffic (e.g. SwiftKey), the WrappedIntent
 * contains the actual target Intent.
 */
public class WrappedIntent implements IWrappedIntent{
    
    public static final String EXTRA_PRELAUNCH_INTENT   = "moc_prelaunch_intent";
    public static final String EXTRA_SENDING_TEXT       = "moc_sending_text";
    public static final String EXTRA_SENDING_APP_LABEL  = "sending_app_label";
    
    /**
     * Set for all encrypted communications.
     */
    public static final String EXTRA_WRAPPED_INTENT     = "moc_wrapped_intent";
    public static final String EXTRA_ENC_FILE_SESSION_KEY   = "encrypted_file_key";
    public static final String EXTRA_PAIR_ID            = "pair_id";
    
    private boolean mIsSendingText      = false;
    private boolean mIsSecureTargeted   = false;
    // Set when the sending app indicates that the User is sending an email
    private boolean mIsSendingEmail     = false;
    
    /**
     * Every setter below writes into this Intent itself, so the caller's Intent is changed.
     */
    private final Intent mIntent;

    /** Builds a WrappedIntent without providing shared encryption parameters */
    private WrappedIntent( Intent intent){
        // All flags start false; every public factory comes through here.
        mIntent = intent;
    }

    /** Populate an existing Intent with encryption (file) parameters */
    WrappedIntent(Intent intent, String id, String path, byte[] sKey){
        // A null id, path or key is skipped, leaving the Intent without that extra or data.
        mIntent = intent;
        setPairId(id);
        setDstFilename(path);
        setEncryptedFileSessionKey(sKey);
    }

    public static WrappedIntent buildIntentSendingText( Intent i){
        // Plain text is treated as not being an email.
        return buildIntentSendingText(i, false);
    }

    public static WrappedIntent buildIntentSendingText( Intent i, boolean isEmail){
        return buildNoWrap( i).setIsIntentSendingText( true).setIsIntentSendingEmail(isEmail);
    }

    public static WrappedIntent buildNoWrap( Intent i){
        return new WrappedIntent( i);
    }

    public static WrappedIntent buildPrelaunchIntent( Intent i){
        // No flags are set. The prelaunch extra itself is only read back through getAppIntent.
        return WrappedIntent.buildNoWrap( i);
    }

    public static WrappedIntent buildSecureTargetedIntent( Intent i){
        return WrappedIntent.buildNoWrap( i).setIsSecureTargeted( true);
    }

    /**
     * Returns the Intent belonging to an Android-defined system chooser.
     * Only valid if the provided Intent is indeed a system chooser
     */
    public static Intent extractIntentFromChooser( Intent i){
        // Returns null when the extra is absent.
        Intent eI = (Intent) i.getParcelableExtra( Intent.EXTRA_INTENT);
        return eI;
    }

    /**
     * Returns the Intent stored as the prelaunch extra.  Must only
     * be called if a prelaunch intent exists.
     */
    public static Intent extractPrelaunchIntent( Intent i){
        Intent eI = (Intent)i.getParcelableExtra( EXTRA_PRELAUNCH_INTENT);
        return eI;
    }

    /**
     * Returns True if the intent's action is the Android system chooser.
     * If true, the intent contains (from there) a usable encapsulated intent.
     */
    public static boolean hasIntentChooser( Intent i){
        String a = i.getAction();
        return a == null ? false : a.equals( Intent.ACTION_CHOOSER);
    }

    /**
     * Rebuilds a WrappedIntent from an Intent received from a sending app.
     */
    public static WrappedIntent rebuildFromSender( Intent i){
        // The boolean flags are fields, not Intent extras. A rebuilt instance therefore reports
        // text, email and secure-targeted as false.
        return buildNoWrap( i);
    }

    private void setDstFilename(String v){
        if (v != null){
            mIntent.setData(Uri.fromFile(new File(v)));
        }
    }

    private void setEncryptedFileSessionKey(byte[] key){
        if (key != null){
            mIntent.putExtra(EXTRA_ENC_FILE_SESSION_KEY, key);
        }
    }

    private WrappedIntent setIsIntentSendingEmail( boolean v){
        mIsSendingEmail = v;
        return this;
    }

    private WrappedIntent setIsIntentSendingText( boolean v){
        mIsSendingText = v;
        return this;
    }

    private WrappedIntent setIsSecureTargeted( boolean v){
        mIsSecureTargeted = v;
        return this;
    }

    private void setPairId(String pairId){
        if (pairId != null){
            mIntent.putExtra(EXTRA_PAIR_ID, pairId);
        }
    }

    /**
     * Returns the underlying Android Intent.
     */
    @Override
    public Intent asAndroidIntent(){
        return mIntent;
    }

    /** 
     * Returns the encapsulated Intent.
     * If this WrappedIntent is a system chooser, the returned Intent
     * is the one carried in its EXTRA_INTENT extra.
     */
    @Override
    public Intent getAppIntent(){
        Intent eI = mIntent;
        // Order matters. The prelaunch Intent is unwrapped first, then a chooser inside it, so a
        // prelaunch chooser yields its target Intent.
        if (eI.hasExtra(EXTRA_PRELAUNCH_INTENT)){
            eI = extractPrelaunchIntent(eI);
        } 
        if (hasIntentChooser(eI)){
            eI = extractIntentFromChooser(eI);
        }
        return eI;
    }
    
    public String getDstFilename(){
        // The destination file name is stored as the Intent's data Uri
        Uri data = mIntent.getData();
        return data == null ? null : data.getPath();
    }

    public byte[] getEncryptedFileSessionKey(){
        return mIntent.getByteArrayExtra(EXTRA_ENC_FILE_SESSION_KEY);
    }
    
    public String getPairId(){
        return mIntent.getStringExtra(EXTRA_PAIR_ID);
    }
   
    public String getSendingText(){
        // Reads the standard EXTRA_TEXT, not EXTRA_SENDING_TEXT.
        return mIntent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Override
    public boolean isMelletraIntent(){
        // Only the presence of the key is checked; its value is ignored.
        return mIntent.hasExtra(WrappedIntent.EXTRA_WRAPPED_INTENT);
    }
    
    @Override
    public boolean isSecureTargeted(){
        return mIsSecureTargeted;
    }

    @Override
    public boolean isSendingEmail(){
        return mIsSendingEmail;
    }
    
    @Override
    public boolean isSendingText(){
        return mIsSendingText;
    }

}

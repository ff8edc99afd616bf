/*
 * Decrypts a file that another app hands over inside a wrapped intent, then opens it with an
 * activity in this package. onMelletraCreate runs initializeData first, which reads the wrapped
 * intent and the temp file path from its data URI. Unless the file is already processed,
 * processSecureFile decrypts it into the app's files directory, points the intent at the decrypted
 * copy and at a local activity, and starts that activity for a result. The mState field links the
 * steps: while it is IN_SPLASH_SCREEN, onMelletraPause deletes the temp and decrypted files and
 * finishes. Once the target activity returns, onMelletraActivityResult passes its result code
 * back.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.melletra.bogus.BogusAndroidActivity;
import com.melletra.example.app.securechannel.SecureFileTransferDH;
import com.melletra.example.app.securechannel.SecureFileTransferErrorActivity;
import com.melletra.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SecurityAuthenticatorDispatcher extends BogusAndroidActivity
{

  private static final String TAG = "Melletra SecurityAuthenticatorDispatcher";
  private static final String TMP_FILE = "tmpFile";
  
  private static final String SECURITY_ALERT = "Application";
  private static final String ENCRYPTED_FILE = "EncryptedFile";

  private static final String EXTRA_SENDING_APP_LABEL = "sending_app_label";
  private static final String EXTRA_WRAPPED_INTENT = "moc_wrapped_intent";
  private static final String EXTRA_ENC_FILE_SESSION_KEY = "encrypted_file_key";

  private static final int BUF_SIZE = 4096;

  private final static int PIN_ACTIVITY_CODE = 512;
  private final static int MAIN_ACTIVITY_CODE = 768;

  private static final int IN_SPLASH_SCREEN = 1;
  private static final int IN_LOGIN_SCREEN = 2;
  private static final int IN_MAIN_ACTIVITY = 3;

  private int mState = 0;

  private Intent mIntent;
  private String mPackageName;
  private String mTmpFilePath;
  private String mLocalEncryptedFilePath;
  private String mBaseFileName;
  
  private static final int UI_MSG_SEND_FILE_CONFIRM = 1;

  /**
   * Raises IOException when the encrypted source is absent; decryptAndCopyFile calls it after the
   * session key check, so a missing key is reported before a missing file.
   */
  private void checkSourceFileExists (String srcFileFullPath) throws IOException 
  {
      File srcFile = new File (srcFileFullPath);
      if (srcFile.exists() == false) {
        throw new IOException ("SecureAuthenticatorDispatcher.decryptAndCopyFile() - Encrypted source file missing.");
      }
      return;
  }
  
  public static void debugLog (String tag, String msg)
  {
      Util.debugLog (tag, msg);
  }
  
  public static void debugLogIntentData (String tag, Intent intent)
  {
    Util.debugLogIntentData (tag, intent);
  }
  
  private void decryptAndCopyFile (String srcFileFullPath, String dstFileFullPath) throws IOException
  {
    debugLog (TAG, "decryptAndCopyFile src=[" + srcFileFullPath + "]"
                   + ", dst=[" + dstFileFullPath + "]");
    // Clears the destination first, so any file left at that path afterwards comes from this
    // decrypt run.
    FileUtils.removeFile (dstFileFullPath);
    WrappedIntent intent = getWrappedIntent();
    // The session key and pair id come from the wrapped intent rebuilt from the launching intent,
    // not from mIntent; a null key aborts before the source is touched.
    byte[] sessionKey = intent.getEncryptedFileSessionKey();
    if (sessionKey == null) {
      throw new IOException ("Invalid sessionKey received.");
    }
    checkSourceFileExists(srcFileFullPath); 
    boolean result = SecureFileTransferDH.decryptFile(intent.getPairId(), srcFileFullPath, dstFileFullPath, sessionKey);
    if (result == false) {
      throw new IOException ("Secure File Transfer decrypt fail.");
    }
    // The encrypted source is deleted only after a successful decrypt; every failure above throws
    // first and leaves the source in place.
    FileUtils.removeFile (srcFileFullPath);
  }
  
  // Returns the class name of the first activity in this package that handles the intent, or "".
  private String findLocalActivityForIntent (Intent intent)
  {
      String name = "";
      PackageManager pm = getPackageManager();
      try 
      {
          List<ResolveInfo> intentActivityList = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER); 
          if (intentActivityList != null)
          {
              for (ResolveInfo r: intentActivityList)
              {
                  // The first resolved activity whose package matches this app wins; if none
                  // matches, or the query throws, "" is returned and processSecureFile treats that
                  // as a failure.
                  if (r.activityInfo.packageName.equals(mPackageName))
                  {
                      name = r.activityInfo.name;
                      break;
                  }
              }
          }
          else
          {
              debugLog ("XXXXXXXXXXXXXXXXXXX", "intentActivityList returned NULL!!!!! Could not resolve Intent");
          }
      }
      catch (Exception e)
      {
          e.printStackTrace();
      }
      return name;
  }
  
  private String getDstLocalFile (String fileName)
  {
      // For example, "doc.pdf" resolves to a file named doc.pdf directly under getFilesDir().
      return (new File (getFilesDir(), fileName).getPath());
  }
  
  private WrappedIntent getWrappedIntent ()
  {
    return WrappedIntent.rebuildFromSender (getIntent());
  }
  
  private void initializeData (Intent in)
  {
      debugLogIntentData (TAG, in);
      mPackageName = getPackageName();
      Parcelable intent = in.getParcelableExtra(EXTRA_WRAPPED_INTENT);
      // The extra is cast to Intent, so a missing extra leaves mIntent null and the next line
      // throws.
      mIntent = (Intent) intent;
      
      Uri u = mIntent.getData();
      // The data URI path names the encrypted temp file; for example, "/cache/x/doc.pdf" gives the
      // base name "doc.pdf", which is reused as the decrypted file's name.
      mTmpFilePath = u.getPath();
      File f = new File (mTmpFilePath);
      mBaseFileName = f.getName();
  }

  private boolean isSecureFileAlreadyProcessed ()
  {
    File tmpf = new File (mTmpFilePath);
    File bf = new File (getDstLocalFile (mBaseFileName));
    // True only when the temp file is gone and the decrypted copy exists, which is the state a
    // successful decryptAndCopyFile leaves, so the file is not decrypted a second time.
    return ((tmpf.exists() == false) && (bf.exists() == true));
  }
  
  private void processSecureFile ()
  {
      Intent mi = mIntent;
      String dstFileFullPath = getDstLocalFile (mBaseFileName);
      // The destination is recorded before decrypting, so onMelletraPause can delete it even when
      // decryption fails.
      mLocalEncryptedFilePath = dstFileFullPath;
      String dirPath = "";
      try 
      {
        decryptAndCopyFile (mTmpFilePath, dstFileFullPath);
        // The data now points at the decrypted copy with the original MIME type kept, the
        // component is pinned to the local activity, and all flags are cleared.
        mi.setDataAndType (Util.buildFileUriFromPath(dstFileFullPath), mi.getType());
        dirPath = findLocalActivityForIntent (mi);
        if (dirPath.length() == 0) {
          throw new IOException ("No local activity found for intent.");
        }
        mi.setClassName(mPackageName, dirPath);
        mi.setFlags (0);
      }
      catch (IOException e)
      {
        debugLog(TAG, "processSecureFile() - IOException. error follows:" + e);
        // On any IOException, the error activity starts and this one finishes. Because mState is
        // still IN_SPLASH_SCREEN, the following pause deletes both files.
        startActivity(Util.createErrorIntent(SecurityAuthenticatorDispatcher.this, 
                    4098,
                    SecureFileTransferErrorActivity.class));
        finish();
        return;
      }
      debugLog (TAG, "processSecureFile() - Sending intent: ");
      debugLogIntentData(TAG, mi);
      // The state changes before the launch, so the pause caused by starting the target does not
      // delete the decrypted file that the target is about to open.
      mState = IN_MAIN_ACTIVITY;
      startActivityForResult(mi, MAIN_ACTIVITY_CODE);
  }
  
  @Override
  public void onMelletraActivityResult (int requestCode, int resultCode, Intent data)
  {
      if (requestCode == MAIN_ACTIVITY_CODE)
      {
          // Returning to the splash state means that the pause caused by finish() deletes both
          // files. Only the result code is passed back; data is dropped.
          mState = IN_SPLASH_SCREEN;
          setResult (resultCode);
          finish();
      }
      else
      {
          debugLog ("XXXXXXXXXXXXXXXX", "What Happened? Got Failed Result back??");
      }
  }
  
    @Override 
    public void onMelletraCreate (Bundle savedInstanceState)
    {
        super.onMelletraCreate (savedInstanceState);

        debugLog (TAG, "Entering onMelletraCreate");
        // In the already-processed case processSecureFile is skipped, so mLocalEncryptedFilePath
        // stays null and the pause cleanup leaves the existing decrypted copy alone.
        mState = IN_SPLASH_SCREEN;
        setTitle ("Melletra MAP Authentication");
        initializeData (getIntent());
        if (isSecureFileAlreadyProcessed() == false)
        {
          processSecureFile();
        }
    }

    @Override
    public void onMelletraPause ()
    {
        super.onMelletraPause();

        debugLog (TAG, "onPause() - mState = " + mState);

        // Remove the temporary and decrypted files and close this activity.
        if ((mState == IN_SPLASH_SCREEN))
        {
          File f = new File (mTmpFilePath);
          if (f.exists() == true) {
            debugLog (TAG, "onPause() - deleting " + mTmpFilePath);
            f.delete();
          }
          // mLocalEncryptedFilePath is set only in processSecureFile, so it is null when the
          // activity pauses without having processed a file.
          if (mLocalEncryptedFilePath != null) {
            File d = new File (mLocalEncryptedFilePath);
            if (d.exists() == true) {
              debugLog (TAG, "onPause() - deleting " + mLocalEncryptedFilePath);
              d.delete();
            }
          }
          finish();
        }
    }
    
    public static class Mink extends Activity
    {
      public static final String VAL = "2";

      @Override
      protected void onCreate (Bundle savedInstanceState)
      {
          super.onCreate(savedInstanceState);
      }
    }
}

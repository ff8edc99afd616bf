package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.os.Bundle;

import com.melletra.commons.lang.SecureString;
import com.melletra.security.app.IKeystoreManagerException;

/**
 * This activity is used for pin re-entry for a timed out session
 * <p>
 */
public class SecurityManagerTimeout extends SecurityManagerPassphrase
{
	public void exitApplication()
	{
		resetWidgetContent();
		
		// Move this activity to the background.
		moveTaskToBack( true );
	}
	
	@Override
	public void finish()
	{
		// Dismiss the progress dialog if it is in use 
		MelletraProgressDialog.dismissProgressTask();
		super.finish();
	}

	@Override
	public void onBackPressed()
	{
    	resetWidgetContent();
    	
    	MelletraSupportInitializer.setStateInReauthentication( false );
    	
    	forceStartHomeScreen();
    	finish();
	}
	
    @Override
    protected void onChangePinRequest()
    {
    	// Nothing to do here for this activity.
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setTitle( "Melletra MAP Authentication");
		
		initInitialView();

        // Initialize views
        setUserPrompts(INPUT_TIMEOUT_LOGIN);

    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	

	protected void onDismiss()
	{
		// Nothing to do for this activity
	}


	@Override
    protected void onPause()
    {
    	super.onPause();
    	
    	resetWidgetContent();
		if (!isFinishing())
		{
	    	MelletraSupportInitializer.setStateInReauthentication( false );
	    	finish();
		}
    }
    
    @Override
    protected void onPinEntered()
    {
    	new MelletraProgressDialog( this, MSG_LOGIN)
    	{   
    		private String mErrorMessage = null;
    		
    		@Override
        	protected void doWork()
        	{
    	        // Get current pin from the UI.  Freed in finally block.
    			SecureString pin = SecurityManagerTimeout.this.getCurrentPinCopy();
    			
    			// Now, attempt to validate the pin and log in.
    	        KeystoreManagerJNI kmgr = KeystoreManagerJNI.getInstance( SecurityManagerTimeout.this);

    	    	try
    	    	{
    	    		kmgr.validatePin( pin.getArr());
    	    	}
    			catch (IKeystoreManagerException kme)
    			{
    				switch( kme.getCode())
    				{
    					
    					case 14:
    						
    						// Too many failed attempts; the data may be wiped depending on the policy.
    			
    						// Update the UI
    			        	SecurityManagerTimeout.this.runOnUiThread( new Runnable()
    			        	{
    							public void run()
    							{
    								if (SecurityManagerTimeout.this.getPassphrasePolicy().requirePassNumFailedActionWipe())
    				    			{
    									KeystoreManagerJNI.doWipeData(SecurityManagerTimeout.this.getFilesDir().getAbsolutePath());
    									MelletraSupportInitializer.createHiddenDataWipedFiles( SecurityManagerTimeout.this);
    									
    									// Set the result to data wiped.
    									SecurityManagerTimeout.this.setResult( MelletraCodes.RESULT_USER_DATA_WIPED);
    				    			}
    								
    								MelletraSupportInitializer.pinTimeoutEnter();
    						        MelletraSupportInitializer.setStateInReauthentication( false );
    						        SecurityManagerTimeout.this.finish();
    							}
    						});
    						break;
    						
    					case 4:
    						mErrorMessage = SecurityManagerTimeout.this.getErrMessage( 4);
    						break;
    						
    					default:
    						mErrorMessage = MSG_ERR_UNKNOWN;
    						break;
    				}
    			}
    			finally
    			{
    				pin.clear();
    			}
        	}

        	@Override
        	protected void onActionCompleted()
        	{
        		if ( mErrorMessage != null)
        		{
        			SecurityManagerTimeout.this.clearPinPadText();
        			SecurityManagerTimeout.this.setErrorMessage( mErrorMessage);
        		}
        		else
	    		{
	    			SecurityManagerTimeout.this.restartWrappedApplication();
	    		}
        	}
        }.execute();
    }
    
    @Override
    protected void onResetPinRequest()
    {
    	// For timeout only.
    }
    
    
    @Override
    protected void onSkipUpdate()
    {
    	// These events will never happen during timeout.
    }

    
    @Override
    protected void onStop()
    {
    	super.onStop();

    	// Nothing to do here
    }
    
    protected void onWarnResetPinRequest()
    {
    	// Nothing to do here.
    }
    
    
    protected void resetWidgetContent()
    {
    	if ( isUiCreated())
    	{
    		clearPinPadText();
    		setErrorMessage( "");
    	}
    }
	
    protected void restartWrappedApplication()
    {
    	setResult( Activity.RESULT_OK );
    	finish();
    }
}

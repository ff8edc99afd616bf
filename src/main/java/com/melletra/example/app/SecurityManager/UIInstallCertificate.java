/*
 * Activity that installs a VPN certificate taken from the launching intent's data URI, with the
 * flow driven by a MapCertFSM built around this activity. Through IInstallCertificate, the machine
 * can query state, ask for the certificate to be saved, request one of the ui* screens, or quit.
 * Each screen replaces the whole content view with the app label, a message, and optional accept
 * and cancel buttons. Those buttons call succeed() and abandon() on the machine. With policy
 * federation the certificate is saved as a public keystore blob tracked by mP12PubBlob; otherwise
 * it is written to the pending certificate file.
 */
package com.melletra.example.app.SecurityManager;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletra.appcontrol.vpn.IInstallCertificate;
import com.melletra.appcontrol.vpn.MapCertFSM;
import com.melletra.commons.io.UtilStream;
import com.melletra.security.app.IKeystoreManagerException;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UIInstallCertificate extends UIActivityBase implements IInstallCertificate
{
    /**
     * Created in the constructor with this activity as its callback target, so it exists before
     * onCreate runs.
     */
    private MapCertFSM mStateMachine = null;

    private LinearLayout mRoot = null;
    private LinearLayout.LayoutParams mRowLayout = null;

    
    public UIInstallCertificate()
    {
        mStateMachine = new MapCertFSM( this );
        

        mStateMachine.setDebugFlag( false );
    }


	@Override
	public void onCreate( Bundle savedInstanceState ) {

		// The superclass is created first, then state().start() hands control to the state
		// machine.
		super.onCreate( savedInstanceState );
        
        // Start the state machine.
       
        state().start();
    }
    

    // FSM Interface //

    @Override
    public boolean hasPendingCertificate()
    {
        // True when a certificate file written by an earlier file-based save is present.
        return getPendingVpnFile().exists();
    }


    @Override
    public boolean hasKeystore()
    {
        return getKeystoreManager().isKeystoreValid();
    }
    
    @Override
    public boolean isValidIncomingCertificate() {
        
        boolean isValid = true;
        
        return ( isValid );        
    }

    /**
     * With federation, the bytes go to a keystore blob, and saveP12PublicBlob catches its own
     * exceptions. The catch below therefore only handles the file branch, where it deletes any
     * partly written file.
     */
    @Override
    public void savePendingCertificate()
    {
        try
        {
            //Now choose the correct installation/management strategy based on type of licensing SDK this app is using.

            if( MapVersionProvider.hasPolicyFederation() )
            {
                //Federation stores the certificate as a public keystore blob.
                saveP12PublicBlob();
            }
            else
            {
                //Only a single VPN certificate is installed at a time.
                getPendingVpnFile().delete();
                // Creates the vpn-settings folder if needed, because FileOutputStream cannot
                // create a file in a missing directory.
                getPendingVpnFile().getParentFile().mkdirs();
                // Copies the intent attachment's bytes into the pending file, replacing the one
                // deleted just above.
                UtilStream.copy( new ByteArrayInputStream( getCertificateBytes() ),  new FileOutputStream( getPendingVpnFile() ) );
            }
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            getPendingVpnFile().delete();
        }
    }


    @Override
    public void uiShowInvalidCertificate()
    {
        // A null accept label adds no accept button, so Quit, which abandons, is the only action.
        setupView( "This certificate is invalid" , null, "Quit" );
    }


    @Override
    public void uiShowFirstCertificate()
    {
        setupView( "Installing VPN certificate" , "Install certificate", "Do not install certificate" );
    }


    @Override
    public void uiShowReplaceInstalledCertificate()
    {
        setupView( "A certificate is already present.\nInstalling this new certificate will override the current certificate" , "Override", "Do not install" );
    }


    @Override
    public void uiShowReplacePendingCertificate()
    {
        setupView( "A certificate is already present.\nInstalling this new certificate will override the current certificate" , "Override", "Do not install" );
    }


    @Override
    public void uiShowCertificateInstalled()
    {
        // Reports success if the pending file exists or if this instance has saved the blob.
        // Otherwise the message states that installation failed.
        String status = (getPendingVpnFile().exists() || hasP12PublicBlob()) ?
                "This certificate was successfully installed.\nPress Quit" +
                    " to finish the installation, then launch this application"+
                    " again to connect to the VPN." : "Unable to install certificate.";
        setupView( status, null, "Quit" );
    }

    @Override
    public void quitApplication()
    {
        finish();
    }

    // Private //

    private Button addButton(final String label, final boolean cancelAction )
    {
        Button retVal = null;
    
        if ( null != label )
        {
	        Button btn = new Button( this );
	        retVal = btn;
	        btn.setText( label );
	        btn.setTextSize( TypedValue.COMPLEX_UNIT_SP, 25 );
	        btn.setGravity( Gravity.CENTER );
	        btn.setOnClickListener( new View.OnClickListener()
	        {
	            @Override
	            public void onClick( View v )
	            {
	                if ( cancelAction )
	                {
	                    state().abandon();
	                }
	                else
	                {
	                    state().succeed();
	                }
	            }
	        } );
	
	        // Relies on mRoot and mRowLayout having been created by setupView beforehand.
	        mRoot.addView( btn, mRowLayout );
        }
        
        return ( retVal );
    }


    /**
     * A null label is skipped and returns null. Otherwise the shared label view is re-coloured
     * white, given the text and appended.
     */
    private TextView addLabel( final String label )
    {
        TextView retVal = null;
        
        if ( null != label )
        {
        	retVal = Util.createMelletraApplicationLabelText(this);
            
        	TextView tv = retVal; 
            tv.setTextColor( getResources().getColor( android.R.color.white ) );
            tv.setText( label );
            
            mRoot.addView( tv, mRowLayout );
        }
        
        return ( retVal );
    }

    /**
     * Builds a new root on every call, so each screen fully replaces the previous one. Rows appear
     * in order: app label, message, accept button, cancel button.
     */
    private void setupView( String message, String acceptButton, String cancelButton )
    {
        mRoot = new LinearLayout( this );
        mRoot.setOrientation( LinearLayout.VERTICAL );
        // WRAP_CONTENT rows with CENTER gravity are centred horizontally within the vertical
        // layout.
        mRowLayout = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        mRowLayout.gravity = Gravity.CENTER;

        String appLabel = Util.getApplicationLabelForContext( this );
        
        addLabel( appLabel );
        addLabel( message );
        addButton( acceptButton, false);
        addButton( cancelButton, true);
        
        setContentView( mRoot );
    }


    private MapCertFSM state()
    {
        return ( mStateMachine );
    }
    
    //Code for Federation
    
    private boolean mP12PubBlob = false;

    private boolean hasP12PublicBlob() 
    {
       return mP12PubBlob;
    }

    /**
     * On either exception the stack trace is printed and the flag stays false. The installed
     * screen then reports failure unless the pending file also exists.
     */
    private void saveP12PublicBlob() 
    {
        try {
            KeystoreManagerJNI km = getKeystoreManager();
            km.savePublicBlob( getKeystoreLocation().getAbsolutePath(), BLOB_P12_CERTIFICATE, getCertificateBytes() );
            mP12PubBlob = true;
        } 
        catch (IKeystoreManagerException e) 
        {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the attachment at the intent's data URI. Each call reads it again and throws
     * IOException if the read fails.
     */
    private byte[] getCertificateBytes() throws IOException 
    {
        return Util.readBytesFromAttachment( this, getIntent().getData() );
    }
}

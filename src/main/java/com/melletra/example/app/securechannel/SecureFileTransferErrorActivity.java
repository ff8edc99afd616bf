/*
 * Shows the error screen for a secure file transfer. onCreate reads the int extra
 * "moc_sft_status", stores it in mResult and hands it to setResult. Each onResume rebuilds a view
 * with the application label, a message chosen from that status and an OK button that finishes the
 * activity.
 */
package com.melletra.example.app.securechannel;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melletra.example.app.SecurityManager.Util;

public class SecureFileTransferErrorActivity extends Util {

	public static final String SECURE_FILE_TRANSFER_DIR = "/sdcard/melletra/sft";
	private static final int REQUEST_MELLETRA = 40961;
	private static final String TAG = "SecureFileTransferErrorActivity";
	
	public static final String EXTRA_RESULT = "sft_result";
	
	private static final String MSG_DST_NOT_FOUND = "This program wants to open an encrypted file, but can't find a trusted" +
			" application.";
	private static final String MSG_FILE_IO_ERROR = "This program has encountered a file transfer error.  Please check if your" +
			" sdcard is mounted or that you have enough disk space.";
	
	/**
	 * Holds -1 until processIntent runs. When the extra is absent, getIntExtra returns 0, which
	 * the switch shows as "Unknown error: 0".
	 */
	private int mResult = -1;
	
	private String getCurrentErrorMsg() {
		String val;
		
		// Any status other than the two listed codes falls to default, which shows the raw number
		// so that the status stays visible.
		switch (mResult) {
		case 4097:
			val = MSG_DST_NOT_FOUND;
			break;
		case 4098:
			val = MSG_FILE_IO_ERROR;
			break;
		default:
			val = "Unknown error: " + mResult;
		}
		return val;
	}

	private void handleError(int result) {
		mResult = result;
		// Passes the status back to the starting activity as its result code, so the caller
		// receives the same number that is shown here.
		setResult(result);
	}
	
	private void processIntent(Intent intent) {
		handleError(intent.getIntExtra("moc_sft_status", 0));
		
		debugLog(TAG, "processIntent() Starting intent.");
	}

	protected void initErrorView() {
    	LinearLayout topLayout = createMelletraTopLevelLinearLayout(this);

    	topLayout.addView(createMelletraApplicationLabelText(this), getMelletraAppLabelLayoutParams());
    	// The message goes through Html.fromHtml; the fixed messages contain no markup, so they
    	// are shown as plain text.
    	topLayout.addView(createMelletraTextView(this, Html.fromHtml(getCurrentErrorMsg())), getMelletraTextViewLayoutParams());

    	LinearLayout buttonLayout = new LinearLayout(this);
    	LinearLayout.LayoutParams lp = getMelletraButtonLayoutParams();
    	Button approveButton = createMelletraActionButton(this, "OK", new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Button b = (Button) v;
    			finish();
    		}
    	});

    	buttonLayout.setGravity(Gravity.CENTER);
    	buttonLayout.addView(approveButton);
		topLayout.addView(buttonLayout, lp);
        setContentView(topLayout);
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Melletra MAP Authentication");
		processIntent(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The view is built here rather than in onCreate, so it is recreated on every resume; by
		// that point onCreate has already set mResult.
		initErrorView();
	}

}

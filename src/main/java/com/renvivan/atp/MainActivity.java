package com.renvivan.atp;

import android.os.Bundle;
import android.view.Menu;

import org.apache.cordova.DroidGap;

public class  MainActivity extends DroidGap {
	@Override
	public void onMelletraCreate(Bundle savedInstanceState) {
		super.onMelletraCreate(savedInstanceState);	
		// The value is in milliseconds, so 60000 gives the start page sixty seconds to load.
		super.setIntegerProperty("loadUrlTimeoutValue", 60000);  //loads time out for the application. ( 1000 = 1 sec)
    	super.loadUrl("file:///android_asset/www/ATP.html");
    }
	
	@Override
	public boolean onMelletraCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	

}

/*
 * Routes an app widget provider's broadcasts and its update, enable, disable and delete callbacks
 * through SecureActivityManager, passing this instance and the framework arguments.
 * onMelletraReceive runs the stock AppWidgetProvider.onReceive, which sorts the broadcast by
 * action and calls the matching callback here, so the event reaches the manager again through
 * onUpdate, onEnabled, onDisabled or onDeleted.
 */
package com.melletra.bogus;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.melletra.example.app.SecurityManager.SecureActivityManager;

public class BogusAndroidAppWidgetProvider extends AppWidgetProvider implements SecureActivityManager.SecureAppWidgetProviderStartup {
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SecureActivityManager.onDeleted(this, context, appWidgetIds);
	}
	
	@Override
	public void onDisabled(Context context) {
		SecureActivityManager.onDisabled(this, context);
	}
	
	@Override
	public void onEnabled(Context context) {
		SecureActivityManager.onEnabled(this, context);
	}
	
	/**
	 * The onMelletra delete, disable, enable and update hooks do nothing by default, and
	 * subclasses override them.
	 */
	@Override
	public void onMelletraDeleted(Context context, int[] appWidgetIds) {

	}
	
	@Override
	public void onMelletraDisabled(Context context) {

	}
	
	@Override
	public void onMelletraEnabled(Context context) {

	}
	
	@Override
	public void onMelletraReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}
	
	@Override
	public void onMelletraUpdate(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {

	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SecureActivityManager.onReceive(this, context, intent);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		SecureActivityManager.onUpdate(this, context, appWidgetManager, appWidgetIds);
	}
	
}

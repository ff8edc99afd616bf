package com.melletra.android.ui.builder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Window;

import com.melletra.compat.FWCompat;
import com.melletra.example.app.SecurityManager.AssetUtil;

import java.io.IOException;

/**
 * Manages the main window of the app like the global style format, manage system
 * settings for look and feel, and initializing the main Activity window.
 */
public class UIWindowManager {

	/**
	 * Loads the background {@link android.graphics.Bitmap} asset as a Drawable, ready
	 * to be applied to the window background.
	 * @param ctx       Activity context
	 * @return
	 * @throws IOException
	 */
	private static Drawable getBackgroundDrawable(Context ctx) throws IOException {
		Bitmap bitmap = loadBackgroundBitmap(ctx);
		// Passing resources lets the drawable scale the bitmap for the screen density.
		return new BitmapDrawable(ctx.getResources(), bitmap);
	}
	
	/**
	 * Chooses the appropriate theme based on the OS's.
	 * @return
	 */
	public static int getGlobalThemeResourceId() {
		// Holo needs API 11 or newer; older devices get the black theme without title bar.
		int theme = (FWCompat.isHoneycombElevenOrNewer()) ? android.R.style.Theme_Holo : android.R.style.Theme_Black_NoTitleBar;
		return theme;
	}

	public static int getSoftInputMode() {
		// The window resizes when the soft keyboard opens, keeping focused inputs in view.
		return 16;	// SOFT_INPUT_ADJUST_RESIZE
	}

	/**
	 * Setup some global settings for the Activity window but do not include any view-specific features.
	 * For those, setup those features by using a custom theme.
	 * 
	 * @param activity            Main activity
	 */
	public static void initWindow(Activity activity) {
		Window window = activity.getWindow();
		
		// SOFT INPUT MODE
		window.setSoftInputMode(getSoftInputMode());

		// BACKGROUND WINDOW & APP COLOR
		try {
			// A missing or unreadable asset is only logged; the window keeps its theme background.
			Drawable backgroundDrawable = getBackgroundDrawable(activity);
			window.setBackgroundDrawable(backgroundDrawable);		
		} catch (IOException e) {
			Log.d("UIWindowManager", "Failed to load background drawable. error=" + e.getMessage());
		}
	}	

	/**
	 * Load the background [wallpaper] from the specified asset file.
	 * @param ctx       Activity context
	 * @return
	 * @throws IOException
	 */
	private static Bitmap loadBackgroundBitmap(Context ctx) throws IOException {
		// Same asset path as UIBuilder's background image.
		Bitmap bitmap = AssetUtil.loadBitmapFromMapAsset(ctx, UIBuilder.MAP_ASSET_AUTH_BG);
		return bitmap;
	}

}

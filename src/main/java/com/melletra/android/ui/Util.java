package com.melletra.android.ui;

import android.content.Context;

/**
 * Utility class
 */
public class Util {

	/**
	 * Converts a DP value to pixels using the Android-specific density ratio.
	 * @param context
	 * @param dp
	 * @return
	 */
	public static int getPixelsFromDp(Context context, int dp) {
		// Density is 1.0 at the baseline 160 dpi; the cast truncates the product.
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale);
	}	
}

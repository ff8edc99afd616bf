/*
 * Groups fixed layout constants by kind of view as nested static classes, which widgets such as
 * MError and MText read directly for their layout widths. Every group fills the parent's width.
 * The three frame groups also fill the parent's height, while the linear layout, scroll view,
 * button, text input and text area groups wrap their content.
 */
package com.melletra.android.ui.widget;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class UIStyleObj {

		
	public static class FrameLayoutStyle {
		
		public static final boolean FITS_SYSTEM_WIDOW = true;
		/**
		 * FILL_PARENT is the older name for MATCH_PARENT and has the same value, so these widths
		 * stretch to the parent.
		 */
		public static final int	LAYOUT_WIDTH = ViewGroup.LayoutParams.FILL_PARENT; 
		public static final int	LAYOUT_HEIGHT = ViewGroup.LayoutParams.FILL_PARENT;
	}
	
	public static class TopLevelFrameLayoutStyle {
		
		public static final boolean FITS_SYSTEM_WIDOW = true;
		public static final int	LAYOUT_WIDTH = ViewGroup.LayoutParams.FILL_PARENT; 
		public static final int	LAYOUT_HEIGHT = ViewGroup.LayoutParams.FILL_PARENT;
	}
	
	public static class ButtonSectionFrameLayoutStyle  {
		
		public static final boolean FITS_SYSTEM_WIDOW = true;
		public static final int	LAYOUT_WIDTH = ViewGroup.LayoutParams.FILL_PARENT; 
		public static final int	LAYOUT_HEIGHT = ViewGroup.LayoutParams.FILL_PARENT;
	}
	
	public static class LinearLayoutStyle  {
		
		public static final boolean FITS_SYSTEM_WIDOW = true;
		public static final int	LAYOUT_WIDTH = ViewGroup.LayoutParams.FILL_PARENT; 
		public static final int	LAYOUT_HEIGHT = ViewGroup.LayoutParams.WRAP_CONTENT;
		/**
		 * Children of a linear layout with this orientation stack from top to bottom.
		 */
		public static final int ORIENTATION = LinearLayout.VERTICAL;
	}
	
	public static class ScrollViewLayoutStyle  {
		
		public static final boolean FITS_SYSTEM_WIDOW = true;
		public static final int	LAYOUT_WIDTH = ViewGroup.LayoutParams.FILL_PARENT; 
		public static final int	LAYOUT_HEIGHT = ViewGroup.LayoutParams.WRAP_CONTENT;
	}
	
	public static class ButtonStyle  {
		
		public static final int	LAYOUT_WIDTH = ViewGroup.LayoutParams.FILL_PARENT; 
		public static final int	LAYOUT_HEIGHT = ViewGroup.LayoutParams.WRAP_CONTENT;
		/**
		 * The vertical and horizontal gravity bits combine, so a view with this gravity sits at
		 * the bottom and centred across.
		 */
		public static final int GRAVITY = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
	}
	
	public static class TextInputStyle  {
		
		public static final int	LAYOUT_WIDTH = ViewGroup.LayoutParams.FILL_PARENT; 
		public static final int	LAYOUT_HEIGHT = ViewGroup.LayoutParams.WRAP_CONTENT;
		public static final int GRAVITY = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
	}
	
	public static class TextAreaStyle  {
		
		/**
		 * MText reads this width for its text views.
		 */
		public static final int	LAYOUT_WIDTH = ViewGroup.LayoutParams.FILL_PARENT; 
		public static final int	LAYOUT_HEIGHT = ViewGroup.LayoutParams.WRAP_CONTENT;
		public static final int GRAVITY = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
	}
	
	
}

package com.melletra.android.ui.builder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.melletra.android.ui.Util;
import com.melletra.android.ui.model.IUIDescription;
import com.melletra.android.ui.model.IWidget;
import com.melletra.android.ui.widget.IMAndroidWidget;
import com.melletra.android.ui.widget.MFrameLayout;
import com.melletra.android.ui.widget.UIAndroidWidgetFactory;
import com.melletra.example.app.SecurityManager.AssetUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders UI objects based on the UI description JSON parsed.
 */
public class UIBuilder {

	/**
	 * Package-visible so UIWindowManager loads the same background asset.
	 */
	static final String MAP_ASSET_AUTH_BG = "vpn/res/auth_bg.png";
	
	private Context mCtx = null;
	private IUIDescription mDescription = null;
	private AndroidStyle mStyle = null;

	private Map<String, OnClickListener> mActionsMap = null;
	private Map<String, IMAndroidWidget> mWidgetMap = null;

	/**
	 * Constructor
	 * @param ctx            Context object
	 * @param uiDescription  UI blueprint that specifies all the UI elements.
	 * @param style          Application-specific style.
	 * @param actionsMap     Link user actions and UI elements.
	 */
	public UIBuilder(Context ctx, IUIDescription uiDescription, AndroidStyle style, Map<String, OnClickListener> actionsMap) {
		mCtx = ctx;
		mDescription = uiDescription;
		mStyle = style;
		mActionsMap = actionsMap;
		
		// One map collects widgets from both the main group and the button row; a repeated id
		// keeps the last widget built.
		mWidgetMap = new HashMap<String, IMAndroidWidget>();
	}

	/**
	 * Traverses the widgets listed in the form of {@link IWidget}s to build their corresponding Android UI widgets
	 * with styling applied. 
	 * @param viewGroup          Parent Android layout object that has been pre-configured.
	 * @param widgets            List of UI elements that the user wants created.
	 */
	private void addWidgets(ViewGroup viewGroup, List<IWidget> widgets) {

		// Non-button ids have no entry in the actions map, so they get a null click listener.
		for (IWidget widget : widgets) {     // for each widget defined in the config json.
			// creates a new Android widget with style applied from the user-specified style.
			IMAndroidWidget imAndroidWidget = UIAndroidWidgetFactory.buildWidget(mCtx, widget, mStyle, mActionsMap.get(widget.getId()));
			// add the newly created widget to the layout.
			viewGroup.addView(imAndroidWidget.getView());
			
			// keep track of the widget with its ID to allow client to get data for the specific widget.
			mWidgetMap.put(widget.getId(), imAndroidWidget);
		}	
	}
	
	
	/**
	 * Creates the bottom set of buttons widget
	 * @return Layout containing the buttons at the bottom of the screen
	 */
	private View createButtonGroupView() {

		// get the pre-configured buttons frame layout.
		FrameLayout groupLayout = new MFrameLayout(mCtx).getFrameLayout(2);
		// 32 dp side margins keep the button row inset from the screen edges.
		FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		fp.leftMargin = Util.getPixelsFromDp(mCtx, 32);
		fp.rightMargin = Util.getPixelsFromDp(mCtx, 32);
		groupLayout.setLayoutParams(fp);

		// Creates a layout for all the buttons at the bottom of the screen.
		LinearLayout layoutBottom = new LinearLayout(mCtx);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layoutBottom.setLayoutParams(lp);
		// 0 is horizontal, so buttons sit side by side; CENTER | BOTTOM pins the row to the bottom
		// center.
		layoutBottom.setOrientation(0);
		layoutBottom.setGravity(Gravity.CENTER | Gravity.BOTTOM);
		
		// adds all the button widgets based on user-specified style
		addWidgets(layoutBottom, mDescription.getButtons());		
		groupLayout.addView(layoutBottom);
		
		return groupLayout;
	}

	/**
	 * Creates the main UI elements that are displayed before the buttons at the bottom. Includes
	 * titles, error or body text and any input fields.
	 * @return Layout containing the main widgets at the center of the screen
	 */
	private View createMainWidgetsGroupView() {
		
		ScrollView scrollViewGroup = new MScrollViewLayout(mCtx).getScrollViewLayout();
		FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
													FrameLayout.LayoutParams.MATCH_PARENT);
		// The 92 dp bottom margin keeps the scrolling area clear of the bottom band where the
		// button row sits.
		fp.bottomMargin = Util.getPixelsFromDp(mCtx, 92);
		scrollViewGroup.setLayoutParams(fp);
		scrollViewGroup.setPadding(Util.getPixelsFromDp(mCtx, 36), 0, Util.getPixelsFromDp(mCtx, 36), 0);

		// A ScrollView takes only one direct child, so all main widgets go into this linear
		// layout.
		LinearLayout layoutContent = new MLinearLayout(mCtx).getLinearLayout();
		scrollViewGroup.addView(layoutContent);
		
		addWidgets(layoutContent, mDescription.getWidgets());

		return scrollViewGroup;
	}

	/**
	 * Creates the top-level layout object.
	 * @return Frame layout object for the main View
	 */
	private FrameLayout createTopLevelLayout() {
		// create basic frame to hold all the styling attributes.
		FrameLayout groupLayout = new MFrameLayout(mCtx).getFrameLayout(1);
		FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		// 36 dp side margins on the inner frame, matching the scroll view's side padding.
		fp.setMargins(Util.getPixelsFromDp(mCtx, 36), 0, Util.getPixelsFromDp(mCtx, 36), 0);

		FrameLayout p2 = new FrameLayout(mCtx);
		p2.setLayoutParams(fp);
		groupLayout.addView(p2);
		
		return groupLayout;
	}
	
	@SuppressWarnings("unused")
	private ImageView getBackgroundImageView() {
		Bitmap bitmap = null;
		try {
			bitmap = AssetUtil.loadBitmapFromMapAsset(mCtx, MAP_ASSET_AUTH_BG);
		} catch (IOException e) {
			e.printStackTrace();
		}
		ImageView backgroundImage = new ImageView(mCtx);
		backgroundImage.setImageBitmap(bitmap);
		return backgroundImage;
	}
	
	/**
	 * Registers a listener for an action ID.
	 * @param actionId                 ID of action
	 * @param clientActionListener     Listener to call upon pressing the action button
	 * @return
	 */
	public UIBuilder addActionListener(String actionId, OnClickListener clientActionListener) {
		// Only affects widgets built after this call, since listeners are read when each widget is
		// created; the map is the one passed in.
		mActionsMap.put(actionId, clientActionListener);
		return this;
	}
	
	public UIObject buildUIObject() {
		
		// shared top-level parent holding the main widgets and the button row
		FrameLayout layoutTop = createTopLevelLayout();
		
		// Order matters: main widgets are added first so the button row is drawn above them, and
		// button ids land last in the widget map.
		layoutTop.addView(createMainWidgetsGroupView());
		layoutTop.addView(createButtonGroupView());
		
		// Each call adds new widgets to the same map, so build once per builder.
		return new UIObject(layoutTop, mWidgetMap);
	}
	
	public static class UIObject {
		private View mView = null;
		private Map<String, IMAndroidWidget> mAndroidWidgetMap = null;
		/**
		 * Holds the builder's map itself, not a copy.
		 */
		public UIObject(View view, Map<String, IMAndroidWidget> androidWidgetMap) {
			mView = view;
			mAndroidWidgetMap = androidWidgetMap;
		}
		public View getRootView() {
			return mView;
		}
		public Map<String, IMAndroidWidget> getWidgetMap() {
			return mAndroidWidgetMap;
		}
	}
}

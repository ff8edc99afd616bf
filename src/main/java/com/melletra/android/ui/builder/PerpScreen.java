package com.melletra.android.ui.builder;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.melletra.android.ui.model.IUIDescription;
import com.melletra.android.ui.model.IWidget;
import com.melletra.android.ui.parser.JsonParser;
import com.melletra.android.ui.widget.IMAndroidWidget;
import com.melletra.commons.io.UtilStream;
import com.melletra.commons.lang.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Provides a way to manipulate the UI screens.
 */
public final class PerpScreen {

	public static final String MSG_ENTER_LOGIN_CREDENTIALS = "Please enter your login credentials.";
	private static final String JSON_LOCKOUT_RECOVERY = "lockoutRecoveryUI";
	private static final String JSON_REAUTH_UI = "reauthUI";
	private static final String JSON_DISCLAIMER_UI = "disclaimerUI";
	/**
	 * Must equal PerpJsonBuilder's default key, which the parser uses as the root for
	 * generateFromJson.
	 */
	private static final String JSON_CLIENT_AUTH_REQUEST = "clientAuthRequest";
	
	private static final String MSG_TITLE_SESSION_HAS_EXPIRED = "Session has expired";
	private static final String MSG_TITLE_REAUTH_REQUIRED = "Re-authentication required";	
	private static final String PLACEHOLDER_LABEL = "<none>";

	public static final String ID_BUTTON_REJECT = "reject";
	public static final String ID_BUTTON_ACCEPT = "accept";

	/**
	 * Matches the fixed id that addError writes; ID_RECOVERY_INSTRUCTION likewise matches
	 * addMessage's fixed id.
	 */
	public static final String ID_RECOVERY_ERROR = "error";
	public static final String ID_RECOVERY_INSTRUCTION = "message";
	public static final String ID_RECOVERY_PASSWORD = "password";
	public static final String ID_MAIN_BUTTON = "main";	
	
	/**
	 * Constant false, so debugLog writes nothing and render failures pass silently.
	 */
	private static final boolean ENABLE_DEBUG = false;
	
	private static final String ASSET_STYLES = "melletra-map/vpn/styles";
	
	private Map<String, IMAndroidWidget> mPerpAndroidWidgetsMap;
	private IUIDescription mUIDescription;
	private ActionListener mClientActionListener;

	// if user clicks on a button, this called.
	private OnClickListener mGenericOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Null until getView has run, since the map comes from the last built UI.
			Map<String, IMAndroidWidget> widgetMap = getCurrentPerpAndroidWidgetsMap();
			
			// A click is dropped when any input widget is empty or no listener has been set.
			if (widgetValuesValid(widgetMap) && mClientActionListener != null) {
				// actions not handled by the client fall back to the main button callback.
				String id = (String) v.getTag();
				// The view's tag must be a String id; a null tag goes straight to the main button
				// callback.
				if (id == null || !mClientActionListener.onWidgetAction(id, widgetMap)) {
					getActionListener().onClickMainButton(widgetMap);
				}
			}
		}
	};

	/**
	 * Debug logging
	 * @param msg
	 */
	private static void debugLog(String msg) {
		if (ENABLE_DEBUG) {
			Log.d("PerpScreen", msg);
		}
	}
	
	/**
	 * Ensures the default style asset can be found and loaded.
	 * @param ctx Context object
	 * @throws IOException 
	 */
	public static void ensurePerpScreenEnabled(Context ctx) throws IOException {
		// Loads and discards the style, so a missing asset surfaces here as an IOException.
		getStyleJsonString(ctx); 
	}	

	/**
	 * Searches for the style asset within the style assets directory.
	 * @param ctx            Context object
	 * @param assetFileName  File name of the style asset
	 * @return
	 * @throws IOException
	 */
	private static String findPerpStyleAssetByName(Context ctx, String assetFileName) throws IOException {

		// Only an exact file-name match counts; the result joins the folder and name with a slash.
		List<String> assetsList = Arrays.asList(ctx.getAssets().list(ASSET_STYLES));
		for (String assetName : assetsList) {					
			if (assetName.equals(assetFileName)) {
				File assetFile = new File(ASSET_STYLES, assetName);
				return assetFile.getPath();
			}
		}
		
		// This is an IOException subtype, so callers handling IOException also catch a missing
		// style.
		throw new PerpStyleNotFoundException("Can't find style assets folder.");
	}

	/**
	 * Finds the {@link IWidget} based on its ID.
	 * @param widgets List of {@link IWidget}s
	 * @param id      Matching ID of {@link IWidget}
	 * @return The matching {@link IWidget} or NULL if none found
	 */
	private IWidget findWidget(List<IWidget> widgets, String id) {
		IWidget foundWidget = null;
		// Returns the first widget whose id matches, in list order.
		for (IWidget tmpWidget : widgets) {
			if (tmpWidget.getId().equals(id)) {
				foundWidget = tmpWidget;
				break;
			}
		}
		
		return foundWidget;
	}

	/**
	 * Generates the base login screen in JSON format.
	 * @param title                 Title of screen
	 * @param message               Instructional message
	 * @param includeUsernameField  Flag to indicate whether the username field is included.
	 * @return
	 * @throws JSONException 
	 */
	public static PerpScreen generateBaseLogin(String title, String message, boolean includeUsernameField) throws JSONException {

		// The same key is passed to the constructor below, where the parser reads the request
		// under it.
		PerpJsonBuilder builder = new PerpJsonBuilder(JSON_REAUTH_UI);
		builder.setTitle(title);
		builder.addMessage(message);
		// Widgets render in the order they are added: message, optional username, password, then
		// the login button.
		if (includeUsernameField) {
			builder.addInput("username", "Username");
		}
		builder.addPasswordInput("password", "Password");
		builder.addButton("login", "Login");
		
		String jsonStr = builder.buildJson().toString();
		return new PerpScreen(jsonStr, JSON_REAUTH_UI);
	}

	public static PerpScreen generateDisclaimer() throws JSONException {
		PerpJsonBuilder builder = new PerpJsonBuilder(JSON_DISCLAIMER_UI);
		// Placeholder labels stay until replaced through setTitle and setLabel("disclaimer", ...).
		builder.setTitle(PLACEHOLDER_LABEL);
		builder.addLegal("disclaimer", PLACEHOLDER_LABEL);
		builder.addButton(ID_BUTTON_ACCEPT, "Accept");
		builder.addMinorButton(ID_BUTTON_REJECT, "Reject");		
		
		String jsonStr = builder.buildJson().toString();
		return new PerpScreen(jsonStr, JSON_DISCLAIMER_UI);
	}

	/**
	 * Generates an external validation UI to display.  External validation UI is very simple
	 * with no options - only has an "accept" button.
	 * @param title
	 * @param message
	 * @param buttonLabel
	 * @return
	 * @throws JSONException
	 */
	public static PerpScreen generateExternalValidationUI(String title, String message,
			String buttonLabel) throws JSONException {
		// The same literal key is repeated in the constructor call below and must stay identical.
		PerpJsonBuilder builder = new PerpJsonBuilder("extValidationUI");
		builder.setTitle(title);
		builder.addMessage(message);
		builder.addButton(ID_BUTTON_ACCEPT, buttonLabel);
		
		String jsonStr = builder.buildJson().toString();
		return new PerpScreen(jsonStr, "extValidationUI");
	}
	
	public static PerpScreen generateFromJson(String jsonStr) throws JSONException {
		return new PerpScreen(jsonStr, JSON_CLIENT_AUTH_REQUEST);
	}
	
	public static PerpScreen generateFromJson(String jsonStr, String rootKey) throws JSONException {
		return new PerpScreen(jsonStr, rootKey);
	}

	/**
	 * Custom styles are handed to the parser; the root key is the default client auth request key.
	 */
	public static PerpScreen generateFromJson(String jsonStr, Map<Integer, String> customStyles) throws JSONException {
		return new PerpScreen(jsonStr, JSON_CLIENT_AUTH_REQUEST, customStyles);
	}

	/**
	 * Generates the lockout recovery screen.
	 * @param title                      Title of screen (optional)
	 * @param errorMsg                   Account lockout error message
	 * @param firstMsg                   First message
	 * @param secondMsg                  Second message
	 * @param passwordMsg                Label of the password field; the field is omitted if empty
	 * @param mainButtonLabel            Label of the main button
	 * @return
	 * @throws JSONException
	 */
	public static PerpScreen generateLockoutRecovery(String title, String errorMsg,
			String firstMsg, String secondMsg, String passwordMsg,
			String mainButtonLabel) throws JSONException {
		PerpJsonBuilder builder = new PerpJsonBuilder(JSON_LOCKOUT_RECOVERY);
		builder.setTitle(title);		
		// An empty or null error message adds no error widget.
		builder.addError(errorMsg);
		builder.addMessage(firstMsg);
		builder.addMessage(secondMsg);
		// Without a label the password field is left out entirely, so validation has no password
		// to require.
		if (!StringUtils.isEmptyOrNull(passwordMsg)) {
			builder.addPasswordInput(ID_RECOVERY_PASSWORD, passwordMsg);
		}
		builder.addButton(ID_MAIN_BUTTON, mainButtonLabel);
		
		String jsonStr = builder.buildJson().toString();
		return new PerpScreen(jsonStr, PerpScreen.JSON_LOCKOUT_RECOVERY);
	}
	
	/**
	 * Generates the same re-auth screen but add an error message.
	 * @param errorMessage          Error message to display
	 * @param loginCredsMsg         Instructional message
	 * @param includeUsernameField  Flag to indicate whether the username field is included.
	 * @return
	 * @throws JSONException
	 */
	public static PerpScreen generateReEnterAuthCreds(String errorMessage, String loginCredsMsg,
			boolean includeUsernameField) throws JSONException {
		// creates a re-auth screen with an error like "Login failed.  Please try again..."
		PerpScreen perpScreen = PerpScreen.generateBaseLogin(MSG_TITLE_REAUTH_REQUIRED,
				loginCredsMsg, includeUsernameField);
		// The error is set on the parsed description, after the JSON has been built.
		perpScreen.setError(errorMessage);
		
		return perpScreen;
	}
	
	/**
	 * Generates the generic re-auth screen.
	 * @param includeUsernameField  Flag to indicate whether the username field is included.
	 * @return
	 * @throws JSONException 
	 */
	public static PerpScreen generateReauth(boolean includeUsernameField) throws JSONException {
		return PerpScreen.generateBaseLogin(MSG_TITLE_REAUTH_REQUIRED, MSG_ENTER_LOGIN_CREDENTIALS,
				includeUsernameField);
	}

	/**
	 * Generates the timeout re-auth screen.
	 * @param includeUsernameField  Flag to indicate whether the username field is included.
	 * @return
	 * @throws JSONException 
	 */
	public static PerpScreen generateTimeout(boolean includeUsernameField) throws JSONException {
		return PerpScreen.generateBaseLogin(MSG_TITLE_SESSION_HAS_EXPIRED, MSG_ENTER_LOGIN_CREDENTIALS,
				includeUsernameField);
	}
	
	/**
	 * Retrieves the reference to the client's {@link ActionListener} object.
	 * @return
	 */
	private ActionListener getActionListener() {
		return mClientActionListener;
	}

	/**
	 * Reference to most recent collection of widgets converted from {@link IWidget}s into Android widgets.
	 * @return
	 */
	private Map<String, IMAndroidWidget> getCurrentPerpAndroidWidgetsMap() {
		return mPerpAndroidWidgetsMap;
	}
	
	/**
	 * Gets a map to match up each button defined in the UI description to the same listener.
	 * @param uiDescription  UI description containing the buttons
	 * @param genericListener  Callback
	 * @return
	 */
	private Map<String, OnClickListener> getPerpActionsMap(IUIDescription uiDescription, OnClickListener genericListener) {
		// Every button shares one listener; the click handler tells them apart by the view's tag.
		// Duplicate ids keep one entry.
		Map<String, OnClickListener> actionsMap = new HashMap<String, OnClickListener>();
		
		List<IWidget> widgetList = uiDescription.getButtons();
		for (IWidget widget : widgetList) {
			actionsMap.put(widget.getId(), genericListener);
		}
		
		return actionsMap;
	}
	
	/**
	 * Loads the default style JSON string from the style assets.
	 * @throws IOException 
	 */
	public static String getStyleJsonString(Context ctx) throws IOException {
		String fileName = findPerpStyleAssetByName(ctx, "default.json");
		return loadAndroidAssetString(ctx, fileName);
	}
	
	/**
	 * Loads string from the APK's asset path.
	 * @param ctx       Context object
	 * @param assetPath Asset path
	 * @return
	 * @throws IOException
	 */
	private static String loadAndroidAssetString(Context ctx, String assetPath) throws IOException {
		InputStream is = ctx.getAssets().open(assetPath);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			UtilStream.copy(is, baos);
		} finally {
			is.close();
		}
		baos.close();
		// Bytes are decoded as UTF-8 regardless of the device's default charset.
		return new String(baos.toByteArray(), "UTF-8");
	}

	/**
	 * Constructor
	 * @param perpJsonStr  The tree of UI elements in JSON format.
	 * @param rootKey      Top-level JSON object key
	 * @throws JSONException
	 */
	private PerpScreen(String perpJsonStr, String rootKey) throws JSONException {
		mUIDescription = JsonParser.parseJson(perpJsonStr, rootKey);
	}
	
	private PerpScreen(String perpJsonStr, String rootKey, Map<Integer, String> customStyles) throws JSONException {
		mUIDescription = JsonParser.parseJson(perpJsonStr, rootKey, customStyles);
	}
	
	/**
	 * Managing state of reference to client's {@link ActionListener} 
	 * @param listener
	 */
	private void setActionListener(ActionListener listener) {
		mClientActionListener = listener;
	}
	
	/**
	 * Sets the error message to display in the screen it's referenced.
	 * @param errorMessage
	 */
	private void setError(String errorMessage) {
		mUIDescription.setError(errorMessage);
	}
	
	/**
	 * Before button click is processed, widget required values are validated.
	 * @param widgetMap  Collection of widgets to validate.
	 * @return
	 */
	private boolean widgetValuesValid(Map<String, IMAndroidWidget> widgetMap) {
		// An empty map counts as valid; any input-type widget with an empty value fails the check.
		boolean valid = true;
		for (Map.Entry<String, IMAndroidWidget> entry : widgetMap.entrySet()) {
			IMAndroidWidget widget = entry.getValue();
			if (widget.getWidgetDescription().isInputType() && widget.getValue().length() == 0) {
				valid = false;
				break;
			}
		}
		
		return valid;
	}
	
	/**
	 * Gets the UI screen in the form of a {@link android.view.View} object as configured by the
	 * user-defined style specific to the user's application.
	 * @param activity             Android activity
	 * @param listener             Client action listener
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 */
	public View getView(Activity activity, ActionListener listener) throws JSONException, IOException {

		// Checked up front because clicks reach the client only through this listener.
		if (listener == null) {
			throw new IllegalArgumentException("clientActionListener not specified.");
		}

		// remember the current client action listener.
		mClientActionListener = listener;
		
		// The style asset is reread on every call, and the widget map below replaces the one from
		// the previous build.
		AndroidStyle styleJson = new AndroidStyle(getStyleJsonString(activity));
		Map<String, OnClickListener> mapActions = getPerpActionsMap(mUIDescription, mGenericOnClickListener);

		UIBuilder uiBuilder = new UIBuilder(activity, mUIDescription, styleJson, mapActions);
		UIBuilder.UIObject uiObj = uiBuilder.buildUIObject();
		mPerpAndroidWidgetsMap = uiObj.getWidgetMap();
		return uiObj.getRootView();
	}

	/**
	 * Allows client to perform a simple render without needing to wait for the view render to complete.
	 * @param activity                Reference to Activity
	 * @param clientActionListener
	 */
	public void renderPerpViewOnUIThread(Activity activity, ActionListener clientActionListener) {

		renderPerpViewOnUIThread(activity, clientActionListener, new RenderCompleteListener() {
			public void onRenderComplete(Map<String, IMAndroidWidget> widgetMap) {
				// no-op
			}			
		});
	}
	
	/**
	 * Renders the screen to the user without blocking UI thread.  Callback is called on the UI thread upon rendering completion.
	 * @param activity                Reference to Activity
	 * @param clientActionListener
	 * @param callback
	 */
	public void renderPerpViewOnUIThread(final Activity activity, final ActionListener clientActionListener, final RenderCompleteListener callback) {

		// store the user defined action listener for simple reference later on.
		setActionListener(clientActionListener);
		
		// render the UI with the user defined listener to attach.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {				
					// Runs on the UI thread; JSON and IO failures are only passed to debugLog, and
					// the callback is then not called.
					View androidView = getView(activity, clientActionListener);
					
					activity.setContentView(androidView);
					// Called only after setContentView succeeds, with the map from this build.
					callback.onRenderComplete(getCurrentPerpAndroidWidgetsMap());
				} catch (JSONException e) {
					debugLog("renderPerpViewOnUIThread error: " + e.getMessage());
				} catch (IOException e) {
					debugLog("renderPerpViewOnUIThread error: " + e.getMessage());
				}					
			}
		});		
	}
	
	/**
	 * Sets the error message and renders the current UI again.
	 * @param activity
	 * @param errorMessage
	 * @throws JSONException 
	 */
	public void resetViewWithError(Activity activity, String errorMessage) throws JSONException {
		mUIDescription.setError(errorMessage);
		// Reuses the listener stored by the last render; with none stored, getView rejects the
		// null listener on the UI thread.
		renderPerpViewOnUIThread(activity, getActionListener());
	}
	
	/**
	 * Sets the label of a specific widget based on its ID.
	 * @param widgetId
	 * @param label
	 * @return
	 * @throws JSONException 
	 */
	public PerpScreen setLabel(String widgetId, String label) throws JSONException {
		List<IWidget> widgets = mUIDescription.getWidgets();
		IWidget widget = findWidget(widgets, widgetId);
		if (widget != null) {
			// An unknown widget id is ignored without error.
			widget.setLabel(label);
		}
		return this;
	}
	
	/**
	 * Sets the screen's title.
	 * @param label  Screen's title
	 * @return
	 * @throws JSONException 
	 */
	public PerpScreen setTitle(String label) throws JSONException {
		// Only has an effect if the parsed widgets include one with id "title"; otherwise the call
		// does nothing.
		List<IWidget> widgets = mUIDescription.getWidgets();
		IWidget widget = findWidget(widgets, "title");
		if (widget != null) {
			widget.setLabel(label);
		}
		return this;
	}
	
	/**
	 * Listener used to intercept Perp UI Actions
	 */
	public static class ActionListener {
		/**
		 * Callback for to intercept the event when the main action button is pressed
		 * @param data
		 */
		public void onClickMainButton(Map<String, IMAndroidWidget> data) {
		}
		
		/**
		 * Callback for to intercept the event when any widget is pressed
		 * @param actionID
		 * @param data
		 */
		public boolean onWidgetAction(String actionID, Map<String, IMAndroidWidget> data) {
			// Default false, so unhandled actions fall back to onClickMainButton in the click
			// handler.
			return false;
		}
	}
	/**
	 * Interface for callbacks, used with {@link PerpScreen#renderPerpViewOnUIThread} 
	 */
	public interface RenderCompleteListener {

		/**
		 * Called after render task completes
		 * @param widgetMap  Widget collection to get data
		 */
		public void onRenderComplete(Map<String, IMAndroidWidget> widgetMap);
	}
	
	/**
	 * Extends IOException so it flows through the same throws clauses as asset IO errors.
	 */
	private static class PerpStyleNotFoundException extends IOException {

		private static final long serialVersionUID = 1L;

		public PerpStyleNotFoundException(String detailMessage) {
			super(detailMessage);
		}
	}
}

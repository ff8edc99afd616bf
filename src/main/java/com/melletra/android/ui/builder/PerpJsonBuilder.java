package com.melletra.android.ui.builder;

import com.melletra.commons.lang.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds PERP-compatible JSON string of UI elements.
 */
public class PerpJsonBuilder {

	public static final String JSON_CLIENT_AUTH_REQUEST = "clientAuthRequest";
	
	/**
	 * Built lazily into {key: {uiWidgets: [...], title: ...}}; the key is fixed at construction.
	 */
	private JSONObject mRootJson;
	private JSONObject mMainRequest;
	private JSONArray mUiWidgets;
	private String mMainRequestKey;
	

	/**
	 * Simple constructor that uses {@link #JSON_CLIENT_AUTH_REQUEST} as the top-level JSON
	 * object key.
	 */
	public PerpJsonBuilder() {
		// Same key string PerpScreen uses as its default root, so its parser looks for the request
		// under it.
		mMainRequestKey = JSON_CLIENT_AUTH_REQUEST;
	}

	/**
	 * Constructor
	 * @param peerpUiRequestStr     Top-level JSON object key
	 */
	public PerpJsonBuilder(String peerpUiRequestStr) {
		mMainRequestKey = peerpUiRequestStr;
	}

	/**
	 * Gets the main UI request {@link JSONObject}, creating it if necessary
	 * @return
	 * @throws JSONException
	 */
	private JSONObject getMainRequest() throws JSONException {
		if (mMainRequest == null) {
			mMainRequest = new JSONObject();
			// The array object itself is stored, so widgets added after this call still appear in
			// the request.
			mMainRequest.put("uiWidgets", getUiWidgets());
		}
		return mMainRequest;
	}
	
	/**
	 * Gets the JSON root {@link JSONObject}, creating it if necessary
	 * @return
	 * @throws JSONException
	 */
	private JSONObject getRoot() throws JSONException {
		if (mRootJson == null) {
			mRootJson = new JSONObject();
			mRootJson.put(mMainRequestKey, getMainRequest());
		}
		return mRootJson;
	}

	/**
	 * Gets the top-level UI widgets {@link JSONArray}, creating it if necessary
	 * @return
	 * @throws JSONException
	 */
	private JSONArray getUiWidgets() throws JSONException {
		if (mUiWidgets == null) {
			mUiWidgets = new JSONArray();
		}
		return mUiWidgets;
	}
	
	/**
	 * Adds a button to the configuration JSON.
	 * @param id                 ID of button - used by style
	 * @param label              Label to display
	 * @return
	 * @throws JSONException
	 */
	public PerpJsonBuilder addButton(String id, String label) throws JSONException {
		JSONObject wButton = new JSONObject();
		// org.json drops a key whose value is null, so a null label leaves the widget without one.
		wButton.put("id", id).put("label", label).put("type", "button");
		getUiWidgets().put(wButton);
		return this;
	}
	
	/**
	 * Adds an error label to the configuration JSON.
	 * @param label              Label to display
	 * @return
	 * @throws JSONException
	 */
	public PerpJsonBuilder addError(String label) throws JSONException {
		// Null or empty labels add nothing, so screens can pass an optional error unchanged.
		if (!StringUtils.isEmptyOrNull(label)) {
			JSONObject wError = new JSONObject();
			wError.put("id", "error").put("label", label).put("type", "error");
			getUiWidgets().put(wError);
		}
		return this;
	}
	
	/**
	 * Adds an input field to the configuration JSON.
	 * @param id                 ID of field - used by style
	 * @param label              Label to display
	 * @return
	 * @throws JSONException
	 */
	public PerpJsonBuilder addInput(String id, String label) throws JSONException {
		JSONObject wUsername = new JSONObject();
		wUsername.put("id", id).put("label", label).put("type", "input");
		getUiWidgets().put(wUsername);
		return this;
	}

	/**
	 * Adds a scrollable legal text field to the configuration JSON.
	 * @param id                 ID of field - used by style
	 * @param label              Label to display
	 * @return
	 * @throws JSONException
	 */
	public PerpJsonBuilder addLegal(String id, String label) throws JSONException {
		JSONObject wLegal = new JSONObject();
		wLegal.put("id", id).put("label", label).put("type", "legal");
		getUiWidgets().put(wLegal);
		return this;
	}
	
	/**
	 * Adds a text field the configuration JSON.
	 * @param label              Text to display
	 * @return
	 * @throws JSONException
	 */
	public PerpJsonBuilder addMessage(String label) throws JSONException {
		JSONObject wMsg = new JSONObject();
		// The id is always "message", so several messages share one id.
		wMsg.put("id", "message").put("label", label).put("type", "message");
		getUiWidgets().put(wMsg);
		return this;
	}
	
	/**
	 * Adds a minor button to the configuration JSON. A minor button is just a button that appears in the
	 * button button row next to other buttons defined and looks different. When applying a style,
	 * you can apply different styles to differentiate between a minor and major button. 
	 * @param id                 ID of button - used by style
	 * @param label              Label to display
	 * @return
	 * @throws JSONException
	 */
	public PerpJsonBuilder addMinorButton(String id, String label) throws JSONException {
		// simply delegates to addButton() - styling is distinguished by the ID.
		return addButton(id, label);
	}
	
	/**
	 * Adds a password field to the configuration JSON.
	 * @param id                 ID of button - used by style
	 * @param label              Label to display
	 * @return
	 * @throws JSONException
	 */
	public PerpJsonBuilder addPasswordInput(String id, String label) throws JSONException {
		JSONObject wPassword = new JSONObject();
		wPassword.put("id", id).put("label", label).put("type", "password");
		getUiWidgets().put(wPassword);
		return this;
	}
	
	/**
	 * Builds the JSON configuaration object.
	 * @return
	 * @throws JSONException
	 */
	public JSONObject buildJson() throws JSONException {
		// Returns the same live object on every call; widgets or titles added afterwards change it
		// too.
		return getRoot();
	}

	/**
	 * Sets the title of the screen.
	 * @param title
	 * @return
	 * @throws JSONException
	 */
	public PerpJsonBuilder setTitle(String title) throws JSONException {
		// The title sits beside uiWidgets in the request object, not inside the widget list.
		getMainRequest().put("title", title);
		return this;
	}
}

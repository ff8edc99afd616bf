/*
 * Reads and rewrites JSON messages of a client authentication exchange. Predicate helpers inspect
 * the integer result.code or the presence of the clientAuthRequest object, rewriting helpers
 * return a re-serialized string with one change applied, and parseJson builds a UIDescription from
 * a root object holding a title and a uiWidgets array. No state is kept: every public method
 * parses its string argument anew. parseJson reads the error from the top-level result object,
 * while title and widgets come from the chosen root object.
 */
package com.melletra.android.ui.parser;

import com.melletra.android.ui.model.IWidget;
import com.melletra.android.ui.model.UIDescription;
import com.melletra.android.ui.model.WidgetButton;
import com.melletra.android.ui.model.WidgetError;
import com.melletra.android.ui.model.WidgetInput;
import com.melletra.android.ui.model.WidgetLegal;
import com.melletra.android.ui.model.WidgetMessage;
import com.melletra.android.ui.model.WidgetPassword;
import com.melletra.android.ui.model.WidgetPin;
import com.melletra.android.ui.model.WidgetTitle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser
{
    /**
     * Root key of an auth request; parseJson uses it by default, as do the predicate and rewriting
     * helpers.
     */
    private static final String CLIENT_AUTH_REQUEST = "clientAuthRequest";
    
    /**
     * Array inside the root object whose entries each carry type, label and id strings.
     */
    private static final String CLIENT_AUTH_REQUEST_UIWIDGETS = "uiWidgets";
    
    private static final String PERP_LABEL = "label";
    
    private static final String PERP_ID = "id";
    
    /**
     * Widget id whose label replaceMessageIdWidgetValueString overwrites.
     */
    private static final String PERP_ID_MESSAGE = "message";
    
    private static final String PERP_TYPE = "type";
    
    /**
     * Compared against the widget id, not the type, in removeUserNameWidgetFromClientAuthRequest.
     */
    private static final String PERP_TYPE_USERNAME = "username";
    
    /**
     * Same string as the wire name of WidgetType.PasswordInput; used to detect credential
     * requests.
     */
    private static final String PERP_TYPE_PASSWORD = "password";
    
    /**
     * Values compared against result.code; 0 is also what getPerpErrorCode returns when no code
     * can be read.
     */
    private static final int VPNC_PERP_RESULT_OK = 0;
    private static final int VPNC_PERP_RESULT_AUTH_FAILURE = 40000;
    private static final int VPNC_PERP_RESULT_BAD_ENROLL_PIN = 40001;
    private static final int VPNC_PERP_RESULT_INVALID_RECONNECT_TOKEN = 39001;
    private static final int VPNC_PERP_RESULT_INTERNAL_SERVER_ERROR = 39002;
    
    /**
     * Returns result.code as an int. Any JSONException, whether from malformed text, a missing
     * result object or a missing or non-numeric code, yields 0, the same value as
     * VPNC_PERP_RESULT_OK. Example: {"result":{"code":40001}} gives 40001 and {} gives 0.
     */
    public static int getPerpErrorCode(String json)
    {
       int errorCode = 0;
       
       try
       {
           JSONObject jsonObj = new JSONObject(json);

           JSONObject resultObj = jsonObj.getJSONObject("result");
           
           errorCode = resultObj.getInt("code");
       } 
       catch (JSONException e)
       {
           // This means we do not have error code so we return 0 as default
       }
       
       return errorCode;
    }
    
    public static boolean hasInvalidEnrollmentPinError(String json)
    {
        return (getPerpErrorCode(json) == VPNC_PERP_RESULT_BAD_ENROLL_PIN);
    }
    
    public static boolean hasFailedAuthError(String json)
    {
        return (getPerpErrorCode(json) == VPNC_PERP_RESULT_AUTH_FAILURE);
    }
    
    /**
     * Unlike the code-based checks, malformed JSON raises a RuntimeException here instead of
     * falling back to a default. Returns false as soon as a result object exists, whether or not
     * it holds a code.
     */
    public static boolean hasNoResultCode(String json)
    {
        boolean ret = true;
        JSONObject jsonObj = null;
        
        try
        {
            jsonObj = new JSONObject(json);
        } 
        catch(JSONException e)
        {
            throw new RuntimeException("Malformed json");
        }
        
        try
        {
            // Reached only when result is present and is an object; a result of another JSON type
            // counts as missing.
            jsonObj.getJSONObject("result");
            ret = false;
        }
        catch(JSONException e)
        {

        }
        
        return ret;
    }
    
    /**
     * Also true for malformed JSON or a message without result, since getPerpErrorCode falls back
     * to 0; hasNoResultCode tells those cases apart.
     */
    public static boolean hasOKErrorCode(String json)
    {
        return (getPerpErrorCode(json) == VPNC_PERP_RESULT_OK);
    }
    
    public static boolean hasInvalidReconnectTokenError(String json)
    {
        return (getPerpErrorCode(json) == VPNC_PERP_RESULT_INVALID_RECONNECT_TOKEN);
    }
    
    public static boolean hasInternalServerError(String json)
    {
        return (getPerpErrorCode(json) == VPNC_PERP_RESULT_INTERNAL_SERVER_ERROR);
    }

    /**
     * Only checks that clientAuthRequest exists and is an object; its content is not inspected.
     */
    public static boolean isPerpAuthRequestEvent(String json)
    {
        JSONObject jsonObject;
        
        try
        {
            jsonObject = new JSONObject(json);
            jsonObject.getJSONObject(CLIENT_AUTH_REQUEST);            
        }
        catch (JSONException e)
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * True when any uiWidgets entry has type "password". The scan stops at the first JSON error,
     * so an entry missing its type makes the method return false even if a later entry is a
     * password field.
     */
    public static boolean isPerpAuthRequestForCredentialEvent(String json)
    {
        JSONObject jsonObject;
        
        try
        {
            jsonObject = new JSONObject(json);
            JSONObject clientAuthRequest = jsonObject.getJSONObject(CLIENT_AUTH_REQUEST);
            JSONArray widgets = clientAuthRequest.getJSONArray(CLIENT_AUTH_REQUEST_UIWIDGETS);
            int widgetCount = widgets.length();
            for (int i = 0; i < widgetCount; i++)
            {
                JSONObject widget = widgets.getJSONObject(i);
                if( widget.getString(PERP_TYPE).equals(PERP_TYPE_PASSWORD))
                    return true;
            }
        }
        catch (JSONException e)
        {
        }
        
        return false;
    }

    public static UIDescription parseJson(String json) throws JSONException
    {
        return parseJson(json, CLIENT_AUTH_REQUEST);
    }
    
    /**
     * Empty map, so parseErrorWidget falls back to the result message text for the one- and
     * two-argument parseJson overloads.
     */
    private static Map<Integer, String> getDefaultErrorCodeStringMap()
    {
        return new HashMap<Integer, String>();
    }
    
    /**
     * Adds a result object with code VPNC_PERP_RESULT_INVALID_RECONNECT_TOKEN and a
     * session-expired message, so hasInvalidReconnectTokenError is true for the returned string.
     * Malformed input throws JSONException.
     */
    public static String setSessionExpiredErrorCodeIfResultCodeMissing(String json) throws JSONException
    {
	JSONObject jsonObj = new JSONObject(json);
	
	try
	{
	    jsonObj.getJSONObject("result");
	    // The catch below only handles JSONException, so this RuntimeException reaches the caller
	    // when result is already present.
	    throw new RuntimeException("result element not expected");
	}
	catch(JSONException e)
	{
	}
	
	jsonObj.put("result", new JSONObject("{\"code\":" +
		VPNC_PERP_RESULT_INVALID_RECONNECT_TOKEN + "," +
		"\"message\":" + "\"" + "Session has expired." + "\"" + "}"));
	
	return jsonObj.toString();
    }   
    
    /**
     * Sets the label of the first uiWidgets entry whose id is "message" to title, leaving later
     * matches unchanged. On a JSON error the stack trace is printed and the input comes back
     * re-serialized if it parsed, or unchanged if it did not.
     */
    public static String replaceMessageIdWidgetValueString(String jsonStringToConvert, String title) throws JSONException
    {
        JSONObject originalObj = null;
        
        try
        {
            originalObj = new JSONObject(jsonStringToConvert);
            JSONObject perpObj = originalObj.getJSONObject(CLIENT_AUTH_REQUEST);
            JSONArray perpWidgetList = perpObj.getJSONArray(CLIENT_AUTH_REQUEST_UIWIDGETS);
            
            for (int i = 0; i < perpWidgetList.length(); i++)
            {
                JSONObject widget = perpWidgetList.getJSONObject(i);                
                
                if (widget.getString(PERP_ID).equals(PERP_ID_MESSAGE))
                {
                    widget.put(PERP_LABEL, title);
                    break;
                }
            }
            
            return originalObj.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        if (originalObj != null)
        {
            return originalObj.toString();
        }
        
        return jsonStringToConvert;
    }

    /**
     * Returns the request with every uiWidgets entry whose id equals "username" removed, keeping
     * the order of the rest. Unlike replaceMessageIdWidgetValueString, a missing root, array or
     * entry id raises JSONException to the caller.
     */
    public static String removeUserNameWidgetFromClientAuthRequest(String widgetJsonValue) throws JSONException
    {
        JSONObject widgetObj = new JSONObject(widgetJsonValue);
        JSONObject perpObj = widgetObj.getJSONObject(CLIENT_AUTH_REQUEST);
        JSONArray perpWidgetList = perpObj.getJSONArray(CLIENT_AUTH_REQUEST_UIWIDGETS);
        JSONArray widgetsWithoutUserName = new JSONArray();
        
        for (int i = 0; i<perpWidgetList.length(); i++)
        {
            JSONObject widget = perpWidgetList.getJSONObject(i);
            
            if (!widget.getString(PERP_ID).equals(PERP_TYPE_USERNAME))
            {
                widgetsWithoutUserName.put(widget);
            }
        }
        
        // Replaces the array inside the parsed root object, which widgetObj still references, so
        // the serialized result includes the change.
        perpObj.put(CLIENT_AUTH_REQUEST_UIWIDGETS, widgetsWithoutUserName);
        
        return widgetObj.toString();
    }
    
    /**
     * Uses an empty error-code map, so any error text comes from result.message.
     */
    public static UIDescription parseJson(String json, String rootField) throws JSONException
    {
        return parseJson(json, rootField, getDefaultErrorCodeStringMap());
    }
    
    /**
     * Builds the description in this order: the title from rootField.title, then an optional error
     * widget from the top-level result, then each uiWidgets entry in array order, with buttons
     * sent to the separate button list. A missing root, title or array, or an entry missing type,
     * label or id, aborts with JSONException. Example: entries of types input, button and an
     * unknown type give widgets [title, input] and buttons [button], with the unknown entry
     * skipped.
     */
    public static UIDescription parseJson(String json, String rootField,
            Map<Integer, String> errorCodeStringMap) throws JSONException
    {
        
        JSONObject jsonObj = new JSONObject(json);
        JSONObject rootObj = jsonObj.getJSONObject(rootField);
        
        if (rootObj == null)
        {
            throw new JSONException("Failed to get JSON Object [" + rootField + "]");
        }
        
        JSONArray perpWidgetList = rootObj.getJSONArray(CLIENT_AUTH_REQUEST_UIWIDGETS);
        
        UIDescription uiDescription = new UIDescription();
        
        // Parse title
        IWidget titleWidget = parseTitle(rootObj);

        uiDescription.addWidget(titleWidget);

        // Extract error message if any
        try
        {
            // A missing result or result.message is a JSONException and just leaves out the error
            // widget; a present result becomes an error widget whatever its code, including 0. An
            // IllegalArgumentException from a rejected message is not caught.
            WidgetError errorWidget = parseErrorWidget(jsonObj, errorCodeStringMap);
            uiDescription.addWidget(errorWidget);
        } catch (JSONException e)
        {
            ignoreError();
        }

        // Parse server message and other widgets
        for (int i = 0; i < perpWidgetList.length(); i++)
        {
            // createWidget throws IllegalArgumentException for unknown/invalid widgets; skip them
            IWidget widget = null;

            try
            {
                // A JSONException from getJSONObject or a missing field is not caught and ends the
                // parse; only IllegalArgumentException skips an entry.
                widget = createWidget(perpWidgetList.getJSONObject(i));
            } catch (IllegalArgumentException e)
            {
                continue;
            }

            // Entries of type error land in the widget list too, so the list can hold two Error
            // widgets.
            if (widget.getType() == IWidget.WidgetType.Button)
            {
                uiDescription.addButton(widget);
            } else
            {
                uiDescription.addWidget(widget);
            }
        }
        
        return uiDescription;
    }
    
    /**
     * Does nothing; called where a missing error object is ignored.
     */
    private static void ignoreError()
    {
        // NOP
    }
    
    /**
     * Returns a new array with newElement placed at indexInside and the rest shifted, leaving
     * array unchanged. Example: [a, b] with index 1 gives [a, newElement, b]; a negative index
     * places it first, and an index past the length makes array.get fail, which is rethrown as
     * RuntimeException.
     */
    private static JSONArray insertNewObject(int indexInside, JSONObject newElement,
            JSONArray array)
    {
        int arrayLength = array.length();
        JSONArray result = new JSONArray();
        
        try
        {
            // Copy before
            int i;
            for (i = 0; i < indexInside; i++)
            {
                result.put(array.get(i));
            }
            
            // Insert new element
            result.put(newElement);
            
            // Copy after
            for (; i < arrayLength; i++)
            {
                result.put(array.get(i));
            }
            
            return result;
        } catch (JSONException e)
        {
            throw new RuntimeException("insertNewObject() failed: " + e.getMessage());
        }
    }
    
    /**
     * Prefers the caller's text for result.code and falls back to result.message when the map has
     * no entry or an empty one; a non-numeric code reads as 0 through optInt. Example: a map
     * holding text T for 40000 and result {code 40000, message M} gives T, while an empty map
     * gives M. A missing message throws JSONException.
     */
    private static WidgetError parseErrorWidget(JSONObject objectContainingErrorCode,
            Map<Integer, String> errorCodeStrings) throws JSONException
    {

        JSONObject error = objectContainingErrorCode.getJSONObject("result");
        String message = null;

        if (error.has("code"))
        {
            int code = error.optInt("code");
            message = errorCodeStrings.get(code);
        }

        if (message == null || message.isEmpty())
        {
            message = error.getString("message");
        }

        WidgetError errorWidget = new WidgetError(message, "error");

        return errorWidget;
    }
    
    /**
     * Reads the title key from the root object, not from a uiWidgets entry.
     */
    private static WidgetTitle parseTitle(JSONObject widgetElementWithLabel) throws JSONException
    {
        String label = widgetElementWithLabel.getString("title");
        return new WidgetTitle(label);
    }
    
    /**
     * Maps one uiWidgets entry to a widget class by its type string. Label and id are read before
     * the switch, so an entry missing them throws JSONException even if its type is unknown. The
     * types title and invalid, and any unrecognized string, reach the default branch and throw
     * IllegalArgumentException, as do the widget constructors on a rejected label; parseJson skips
     * these entries.
     */
    private static IWidget createWidget(JSONObject jsonObject) throws JSONException
    {
        IWidget.WidgetType type = IWidget.WidgetType.fromString(jsonObject.getString(PERP_TYPE));
        
        String label = jsonObject.getString(PERP_LABEL);
        String id = jsonObject.getString(PERP_ID);
        
        IWidget widget = null;
        
        switch (type)
        {
        case Button:
            widget = new WidgetButton(label, id);
            break;
        case TextInput:
            widget = new WidgetInput(label, id);
            break;
        case TextArea:
            widget = new WidgetMessage(label, id);
            break;
        case Pin:
            widget = new WidgetPin(label, id);
            break;
        case PasswordInput:
            widget = new WidgetPassword(label, id);
            break;
        case Legal:
            widget = new WidgetLegal(label, id);
            break;
        case Error:
            widget = new WidgetError(label, id);
            break;
        default:
            throw new IllegalArgumentException("Unknown widget type. label=[" + label + "], id=["
                    + id + "]" + "type=[" + jsonObject.getString(PERP_TYPE) + "]");
        }
        
        return widget;
    }
}

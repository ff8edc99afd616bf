/*
 * Looks up string attributes in a JSON style document using dot-separated paths; JSON parse and
 * lookup errors surface as IllegalArgumentException.
 */
package com.melletra.android.ui.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class StyleJson{
    
	public StyleJson(String jsonStr)
	{
	    try
	    {
		mJson = new JSONObject(jsonStr);
	    } catch (JSONException e)
	    {
		throw new IllegalArgumentException("StyleJson: " + e.getLocalizedMessage());
	    }
	}
	
	/**
	 * Walks one nested object per path token except the last, then reads the last token as a
	 * string. Example: "button.text.color" steps into mJson.button, then text, then calls
	 * getString("color"). Missing keys or non-object steps throw IllegalArgumentException with the
	 * selector appended.
	 */
	public String getAttrValueString(String selector)
	{
	    String []tokens = splitSelector(selector);
	    int numOfTokens = tokens.length;
	    JSONObject json;
	    
	    try
	    {
		json = mJson.getJSONObject(tokens[0]);
		 
		int i;
		for(i = 1; i<numOfTokens-1; i++)
		{
		    json = json.getJSONObject(tokens[i]);
		}
		
		return json.getString(tokens[i]);

	    } catch (JSONException e)
	    {
		throw new IllegalArgumentException(e.getLocalizedMessage() + " " + selector, e);
	    }
	}
	
	private String[] splitSelector(String selector)
	{
	    return selector.split("\\.");
	}
	
    private JSONObject mJson = null;
}

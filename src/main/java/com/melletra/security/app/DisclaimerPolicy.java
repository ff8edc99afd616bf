/*
 * Exposes the disclaimer timeout from a JSON policy's policy_attributes; it is 0 when the key is
 * missing or not numeric, and construction throws JSONException without policy_attributes.
 */
package com.melletra.security.app;

import org.json.JSONException;
import org.json.JSONObject;

public class DisclaimerPolicy
{
	private JSONObject mAttribs;
	
	public DisclaimerPolicy(String jsonPolicy) throws JSONException
	{		
		mAttribs = parseJsonAttribs(jsonPolicy);
	}

	private JSONObject getAttribs()
	{
		return mAttribs;
	}
	
	private static JSONObject parseJsonAttribs(String jsonPolicy) throws JSONException
	{
		return new JSONObject(jsonPolicy).getJSONObject("policy_attributes");
	}
	
	public int getDisclaimerTimeout()
	{
		return getAttribs().optInt("disclaimer_timeout", 0);
	}
}

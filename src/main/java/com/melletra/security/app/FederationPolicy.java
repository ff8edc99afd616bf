/*
 * Holds the policy_attributes object of a JSON policy, or an empty object from the no-argument
 * constructor, and reads federation fields with defaults. On an empty policy the string getters
 * return "" and the SSO flag is false. toString serializes the held attributes.
 */
package com.melletra.security.app;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a representation of a policy object
 */

public class FederationPolicy
{
	private JSONObject mAttribs;
	
	public FederationPolicy() {
		mAttribs = new JSONObject();
	}
	public FederationPolicy(String jsonPolicy) throws JSONException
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
	

	    public String getFederationGroup() {
		// Removes the first match of the package-style prefix: "com.melletra.map.federation.sales"
		// gives "sales". replaceFirst takes a regex, so each dot in the prefix matches any
		// character.
		return getAttribs().optString("federation_group", "").replaceFirst("com.melletra.map.federation.", "");
	    }

	    public String getFederationId() {
		return getAttribs().optString("federation_id", "");
	    }    


	    public String getFederationName() {
		return getAttribs().optString("federation_name", "");
	    }    

	    public boolean hasFederationSSO() {
			// Only the exact text "1" enables SSO; "true" or a missing key gives false.
			return getAttribs().optString("federation_sso", "false").equals("1");
	    }

	    @Override
	    public String toString() {
	    	return mAttribs.toString();
	    }

}

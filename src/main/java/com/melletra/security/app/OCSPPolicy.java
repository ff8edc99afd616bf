/*
 * Reads one action string from the "policy_attributes" object of a JSON policy when constructed
 * and returns it through getAction.
 */
package com.melletra.security.app;

import org.json.JSONException;
import org.json.JSONObject;

public class OCSPPolicy
{
    private JSONObject mAttribs = null;
    private String mAction = null;

    public OCSPPolicy (String policy) throws JSONException
    {
        mAttribs = parseJsonAttribs(policy);

        // An absent key yields "nothing".
        mAction = mAttribs.optString("ocsp_invalid_action","nothing");
    }

    private static JSONObject parseJsonAttribs (String policy) throws JSONException
    {
        JSONObject attribs = null;

        JSONObject root = new JSONObject(policy);

        attribs = root.getJSONObject("policy_attributes");

        return attribs;
    }

    public String getAction ()
    {
        return mAction;
    }
}

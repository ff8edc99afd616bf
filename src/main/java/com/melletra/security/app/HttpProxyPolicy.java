/*
 * Reads a proxy host and port from the "policy_attributes" object of a JSON policy at
 * construction. Absent keys give an empty host and port 0.
 */
package com.melletra.security.app;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpProxyPolicy
{
    private JSONObject mAttribs = null;

    private String mHttpProxyHost;
    private int mHttpProxyPort;

    public HttpProxyPolicy (String policy) throws JSONException
    {
        mAttribs = parseJsonAttribs(policy);

        mHttpProxyHost = mAttribs.optString("http_proxy_host","");
        mHttpProxyPort = mAttribs.optInt("http_proxy_port",0);
    }

    private static JSONObject parseJsonAttribs (String policy) throws JSONException
    {
        JSONObject attribs = null;

        JSONObject root = new JSONObject(policy);

        attribs = root.getJSONObject("policy_attributes");

        return attribs;
    }

    public String getHttpProxyHost ()
    {
        return mHttpProxyHost;
    }

    public int getHttpProxyPort ()
    {
        return mHttpProxyPort;
    }

    /**
     * Drops only the parsed JSON; the host and port read earlier stay and are still returned.
     */
    public void refreshHttpProxy ()
    {
        mAttribs = null;

    }
}

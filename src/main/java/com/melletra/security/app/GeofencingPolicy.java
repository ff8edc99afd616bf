/*
 * Reads two corner points and an accuracy level from the "policy_attributes" object of a JSON
 * policy once, at construction. Each point is a [latitude, longitude] pair, and getAccuracy turns
 * the level into a radius figure on each call.
 */
package com.melletra.security.app;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofencingPolicy
{
    private JSONObject mAttribs = null;
    private int mAccuracy;

    /**
     * Index 0 holds latitude and index 1 longitude; missing keys leave 0.0.
     */
    private double [] mTopLeft = new double[2];
    private double [] mBottomRight = new double[2];

    public GeofencingPolicy (String policy) throws JSONException
    {
        mAttribs = parseJsonAttribs(policy);

        mTopLeft[0] = mAttribs.optDouble("geofence_lat1",0.0);
        mTopLeft[1] = mAttribs.optDouble("geofence_lng1",0.0);

        mBottomRight[0] = mAttribs.optDouble("geofence_lat2",0.0);
        mBottomRight[1] = mAttribs.optDouble("geofence_lng2",0.0);

        mAccuracy = mAttribs.optInt("geofence_accuracy",0);
    }

    private static JSONObject parseJsonAttribs (String policy) throws JSONException
    {
        JSONObject attribs = null;

        JSONObject root = new JSONObject(policy);

        attribs = root.getJSONObject("policy_attributes");

        return attribs;
    }

    /**
     * Levels 1 to 4 map to 10, 100, 1000 and 3000. Any other level, including the default 0, gives
     * 0.
     */
    public float getAccuracy ()
    {
        float radius = 0;

        switch (mAccuracy)
        {
            case 1:
                radius = 10;
                break;

            case 2:
                radius = 100;
                break;
            case 3:
                radius = 1000;
                break;
            case 4:
                radius = 3000;
                break;

            default:
                radius = 0;

        }

        return radius;

    }

    /**
     * Returns the stored array itself, so a caller writing into it changes what later calls
     * return.
     */
    public double[] getBottomRightPoint ()
    {
        return mBottomRight;
    }

    public double [] getTopLeftPoint ()
    {
        return mTopLeft;
    }

    public void refreshGeofencing ()
    {
        mAttribs = null;

    }
}

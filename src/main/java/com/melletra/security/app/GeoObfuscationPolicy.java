/*
 * Reads a mode and one latitude/longitude pair from the "policy_attributes" object of a JSON
 * policy and fixes them when the object is constructed. Mode 1 takes the coordinates from the
 * policy. Any other mode draws both at random, so the getters return the same pair for the
 * object's whole life.
 */
package com.melletra.security.app;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoObfuscationPolicy
{
    private JSONObject mAttribs;
    private int mMode = -999;
    private double mLatitude = -999.99;
    private double mLongitude = -999.99;
    private SecureRandom mRandom = new SecureRandom();

    public GeoObfuscationPolicy (String policy) throws JSONException
    {
        mAttribs = parseJsonAttribs(policy);

        mMode = mAttribs.optInt("fakeloc_mode", 0);

        // In mode 1, missing lat/lng keys give 0.0. A missing mode reads as 0 and takes the random
        // branch.
        if (mMode == 1) {
            mLatitude = mAttribs.optDouble("fakeloc_lat",0.0);
            mLongitude = mAttribs.optDouble("fakeloc_lng",0.0);
        } else {
            mLatitude = getRandomLatLon(90.0);
            mLongitude = getRandomLatLon(180.0);
        }
    }

    private double getRandomLatLon (double maxValue)
    {
        double latlng = 0.0;

        byte[] buf = new byte[20];
        mRandom.nextBytes(buf);

        // nextDouble is in [0,1), so the magnitude stays below maxValue. For example, 0.5 with
        // 90.0 gives 45.0, and the coin flip on the next line makes it 45.0 or -45.0.
        latlng = mRandom.nextDouble() * maxValue;

        latlng = mRandom.nextBoolean() ? latlng : -latlng;


        return latlng;
    }

    private static JSONObject parseJsonAttribs (String policy) throws JSONException
    {
        JSONObject attribs = null;

        JSONObject root = new JSONObject(policy);

        attribs = root.getJSONObject("policy_attributes");

        return attribs;
    }

    public double getLatitude ()
    {
        return mLatitude;
    }

    public double getLongitude ()
    {
        return mLongitude;
    }

    public int getMode ()
    {
        return mMode;
    }

    public void refreshGeoObfuscation ()
    {
        mAttribs = null;
    }
}

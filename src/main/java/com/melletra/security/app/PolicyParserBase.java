/*
 * Parses a JSON policy string and keeps both the whole document and its "policy_attributes"
 * object. Subclasses get protected access to each, plus text and flag reads from the attributes.
 * getPoliciesList reads the root's "policies" array as strings, and an absent array gives an empty
 * list.
 */
package com.melletra.security.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicyParserBase
{
    private JSONObject mAttribs;
    private JSONObject mRoot;

    public PolicyParserBase (String policy) throws JSONException
    {
        mRoot = new JSONObject(policy);

        // Parses the text a second time, so mAttribs is a separate object, not the one inside
        // mRoot, and edits to one do not show in the other. It throws if "policy_attributes" is
        // missing.
        mAttribs = parseJsonAttribs(policy);
    }

    /**
     * Empty root and attributes, so every getter gives its default.
     */
    protected PolicyParserBase ()
    {
        mRoot = new JSONObject();

        mAttribs = new JSONObject();
    }

    protected String [] getStringArray(String key)
    {

        return null;
    }

    protected JSONObject getAttribs ()
    {
        return mAttribs;
    }

    protected JSONObject getRoot ()
    {
        return mRoot;
    }

    protected String getString (String key)
    {
        // Returns an empty string when the key is absent.
        return getAttribs().optString(key);
    }

    /**
     * The policy writes flags as "1" or "0"; "true" and "false" count as well. Absent is off.
     */
    protected boolean isOn (String key)
    {
        final String value = getAttribs().optString(key, "0");
        // For example, "TRUE" and a JSON true are on, while "yes" and 2 are off.
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    public static List<String> getArrayElements (JSONArray arr)
    {
        List<String> elements = new ArrayList<String>();

        int x = 0;

        if (arr != null)
        {
            try
            {
                // If reading an element throws, the loop stops and the elements already added are
                // returned.
                for (x = 0; x < arr.length(); x++)
                {
                    elements.add (arr.getString(x));
                }

            } catch (JSONException e) {
                //assume empty
            }

        }

        return elements;
    }

    public List<String> getPoliciesList ()
    {
        List<String> list = new ArrayList<String>();

        try
        {
            // Throws when "policies" is absent or not an array; the catch then leaves the empty
            // list.
            JSONArray arr = this.getRoot().getJSONArray("policies");
            list = getArrayElements(arr);

        } catch (JSONException e) {

        }

        return list;


    }

    private static JSONObject parseJsonAttribs (String policy) throws JSONException
    {
        JSONObject attribs = null;

        JSONObject root = new JSONObject(policy);

        attribs = root.getJSONObject("policy_attributes");

        return attribs;
    }
}

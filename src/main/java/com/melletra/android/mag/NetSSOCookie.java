package com.melletra.android.mag;

import android.util.Log;

import java.net.HttpCookie;
import java.util.List;

public class NetSSOCookie
{
    private final static String TAG = NetSSOCookie.class.getName();
    private static final boolean ENABLE_DEBUG = false;

    // Debug logging is disabled for this class
    private static void debugLog(String in_msg)
    {
    }

    private final String mSetCookieString;
    private final String mUrl;
    private String mName;
    private String mDomain;

    /**
     * mName and mDomain stay null when the header cannot be parsed.
     */
    private NetSSOCookie(String in_setCookie, String in_url)
    {
        mSetCookieString = in_setCookie;
        mUrl = in_url;

        parseSetCookieString();
    }

    public static NetSSOCookie create(String in_setCookie, String in_url)
    {
        return new NetSSOCookie(in_setCookie, in_url);
    }

    public String getName() { return mName; }
    public String getDomain() { return mDomain; }
    public String getSetCookieString() { return mSetCookieString; }
    public String getUrl() { return mUrl; }

    /**
     * Performs the tokenizing on the string.
     */
    private void parseSetCookieString()
    {
        debugLog("parseSetCookieString - set cookie string = [" + mSetCookieString + "]");
        HttpCookie cookie = parseSingleCookie(mSetCookieString);
        if (cookie != null)
        {
            mDomain = cookie.getDomain();
            mName = cookie.getName();
        }
    }


    public static String parseNameFromSetCookieString(final String in_setCookie)
    {
        String result = null;
        HttpCookie httpCookie = parseSingleCookie(in_setCookie);
        if (httpCookie != null)
        {
            result = httpCookie.getName();
        }

        return result;
    }

    public static String parseValFromSetCookieString(final String in_setCookie)
    {
        String result = null;
        HttpCookie httpCookie = parseSingleCookie(in_setCookie);
        if (httpCookie != null)
        {
            result = httpCookie.getValue();
        }

        return result;
    }

    public static String getSetCookieWithNewVal(String in_oldSetCookieStr, String newVal)
    {
        // returns the original set cookie header but with the new value
        String originalSetCookStrHeader = in_oldSetCookieStr;
        // Non-greedy: the match runs from the start through the first '=' and up to the first ';'.
        // For "sid=abc; Path=/" and newVal "sid=xyz", the result is "sid=xyz; Path=/". newVal must
        // carry the name too. With no ';' nothing matches and the header comes back unchanged.
        String regex = "^.*?=.*?;";
        // replaceFirst treats '$' and '\' in the replacement as group references and escapes.
        String replacement = newVal+";";
        String newSetCookieStrHeader = originalSetCookStrHeader.replaceFirst(regex, replacement);
        return newSetCookieStrHeader;
    }

    /**
     * Returns null for null, empty or malformed input. When the header holds several cookies, only
     * the first is kept.
     */
    public static HttpCookie parseSingleCookie(final String in_setCookieStr)
    {
        try
        {
            List<HttpCookie> cookies = HttpCookie.parse(in_setCookieStr);
            if (cookies != null && cookies.size() > 0)
            {
                return cookies.get(0);
            }
        }
        catch (IllegalArgumentException illegalArgumentException)
        {
            Log.d(TAG, "IllegalArgument exception while parsing cookie");
        }
        catch (NullPointerException nullPointerException)
        {
            Log.d(TAG, "NullPointerException while parsing cookie");
        }
        return null;
    }

    /**
     * Returns tokenized strings for simple top level cookies (no domain stuff in them)
     * @param in_simpleCookies (example: a=1; \ndds=3; b=2)
     * @return String[]
     */
    public static String[] splitSimpleCookies(String in_simpleCookies)
    {
        // (example: a=1; \ndds=3; b=2)
        String[] result = null;
        // Null input gives null, not an empty array. An empty string gives one empty element.
        if (in_simpleCookies != null)
        {
            String simpleCookies = in_simpleCookies.trim();
            // prune all newlines and spaces following /;/
            result = simpleCookies.split("\\s*;\\s*");

        }
        return result;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("NetSSOCookie");
        builder.append(" - name=[").append(mName).append("],");
        builder.append(" url=[").append(mUrl).append("],");
        builder.append(" setCookieString=[").append(mSetCookieString).append("],");
        builder.append(" domain=[").append(mDomain).append("]");
        return builder.toString();
    }
}

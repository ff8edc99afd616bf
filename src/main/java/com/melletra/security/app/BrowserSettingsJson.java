/*
 * Reads browser settings from one JSON object kept for the object's lifetime. Simple getters look
 * up single keys through org.json opt methods with caller or built-in defaults. The site methods
 * walk the "sites" array, turn each entry into a SiteInfo, then list, filter or key them by URL.
 * Invalid JSON in the constructor yields an empty object, so getters fall back to their defaults
 * instead of throwing.
 */
package com.melletra.security.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple wrapper object to abstractly marshal information from browser settings JSON.
 */
public class BrowserSettingsJson
{
	private static final String JSON_VIEW_TITLE = "view_title";
	
	private static final String JSON_THEME_COLOR = "theme_color";
	private static final String JSON_BROWSER_LAUNCHER_ICON = "launcher_icon";
	private static final String JSON_BROWSER_HOME_PAGE_URL = "home_page";
	private static final String JSON_BROWSER_HTTP_PROXY_HOST = "http_proxy_host";
	private static final String JSON_BROWSER_HTTP_PROXY_PORT = "http_proxy_port";
	private static final String JSON_BROWSER_KRB5_CONF_FILE = "krb5";
	private static final String JSON_BROWSER_SITES = "sites";
	private static final String JSON_BROWSER_PROXY_CONF_URL = "proxy_conf_url";
	
	private static final String JSON_BROWSER_ALLOW_URL_ENTRY = "allow_url_entry";
	private static final String JSON_BROWSER_ALLOW_HISTORY = "allow_history";
	private static final String JSON_BROWSER_ALLOW_SEARCH = "allow_search";
	private static final String JSON_BROWSER_ALLOW_BOOKMARKS = "allow_bookmarks";
	private static final String JSON_BROWSER_SHOW_TOOL_BAR = "show_tool_bar";
	private static final String JSON_BROWSER_NAVIGATION_BAR = "show_navigation_bar";
	
	private JSONObject mRoot;

	public BrowserSettingsJson(String jsonString)
	{
		try
		{
			mRoot = new JSONObject(jsonString);		
		}
		catch (JSONException e)
		{
			// The parse error is swallowed; the empty object takes its place.
			mRoot = createBlankJsonObject();
		}
	}
	
	public static BrowserSettingsJson create(String jsonString)
	{
		return new BrowserSettingsJson(jsonString);
	}

	private JSONObject createBlankJsonObject()
	{
		JSONObject jo = null;

		try
		{
			jo = new JSONObject("{}");
		}
		catch(JSONException je) {}

		return jo;
	}
	
	private static List<JSONObject> getJSONObjectList(JSONArray jsonArray)
	{
		List<JSONObject> jsonObjects = new ArrayList<JSONObject>();
		
		// A null array, which is what a missing "sites" key gives, produces an empty list for
		// every site method.
		if(jsonArray != null)
		{	
			try
			{
				for(int i = 0; i < jsonArray.length(); ++i)
					jsonObjects.add((JSONObject)jsonArray.get(i));
			}
			
			catch(JSONException e)
			{
				ignoreException(e);
			}
		}

		return jsonObjects;
	}
	
	private JSONArray getJSONSitesArray()
	{
		return mRoot.optJSONArray(JSON_BROWSER_SITES);
	}
	
	private static List<SiteInfo> getSiteInfoList(JSONArray jsonArray)
	{
		List<SiteInfo> siteInfoList = new ArrayList<SiteInfo>();
		
		if(jsonArray != null)
		{
			for(JSONObject jo: getJSONObjectList(jsonArray))
			{
				siteInfoList.add(SiteInfo.create(jo));
			}
		}
		
		return siteInfoList;
	}
	
	private static void ignoreException(Exception e)
	{}

	public static boolean isTrimmedEmpty(String text)
	{
		// Null, empty and whitespace-only text all count as empty; for example "  " trims to ""
		// and returns true.
		if(text == null)
			text = "";
		else
			text = text.trim();

		return text.equals("");
	}
	
	public boolean allowBookmarks(boolean defVal)
	{
		return mRoot.optBoolean(JSON_BROWSER_ALLOW_BOOKMARKS, defVal);
	}

	public boolean allowHistory(boolean defVal)
	{
		return mRoot.optBoolean(JSON_BROWSER_ALLOW_HISTORY, defVal);
	}

	public boolean allowSearch(boolean defVal)
	{
		return mRoot.optBoolean(JSON_BROWSER_ALLOW_SEARCH, defVal);
	}
	
	public boolean allowUrlEntry(boolean defVal)
	{
		return mRoot.optBoolean(JSON_BROWSER_ALLOW_URL_ENTRY, defVal);
	}
	
	/**
	 * Only sites whose bookmark flag is true are kept; a site without the key is skipped. getBoolean
	 * throws on the first bookmark value that is not a boolean, which ends the loop and returns the
	 * bookmarks found before it.
	 */
	public List<SiteInfo> getBookmarkList()
	{
		JSONArray jsonArray = mRoot.optJSONArray(JSON_BROWSER_SITES);
		List<JSONObject> jsonObjects = getJSONObjectList(jsonArray);
		List<SiteInfo> bookmarkList = new ArrayList<SiteInfo>();
		
		try
		{
			for(JSONObject jo: jsonObjects)
			{
				if(jo.has("bookmark") && jo.getBoolean("bookmark"))
					bookmarkList.add(SiteInfo.create(jo));
			}
		}
		catch(JSONException e)
		{
			ignoreException(e);
		}
		
		return bookmarkList;
	}
	
	public int getHash()
	{
		// Derived from the whole serialized JSON, so callers can compare settings by one int;
		// equal text gives equal hashes.
		return mRoot.toString().hashCode();
	}
	
	public Map<String, SiteInfo> getKerberosSiteInfoMap()
	{
		return getSsoTypeSiteInfoMap(SiteInfo.SsoType.KERBEROS);
	}
	
	public String getKrb5ConfFile()
	{
		return mRoot.optString(JSON_BROWSER_KRB5_CONF_FILE, "");
	}
	
	public String getLauncherIconAssetPath()
	{
		return mRoot.optString(JSON_BROWSER_LAUNCHER_ICON);
	}
	
	public List<SiteInfo> getLauncherList()
	{
		JSONArray jsonArray = getJSONSitesArray();
		List<JSONObject> jsonObjects = getJSONObjectList(jsonArray);
		List<SiteInfo> launchers = new ArrayList<SiteInfo>();
		
		// Every site entry becomes a launcher, in array order, with no filtering.
		for (JSONObject jo: jsonObjects)
		{
			SiteInfo info = SiteInfo.create(jo);
			launchers.add(info);
		}
		
		return launchers;
	}
	
	public Map<String, SiteInfo> getSiteInfoMap()
	{
		return getSsoTypeSiteInfoMap(null);
	}
	
	public Map<String, SiteInfo> getSsoTypeSiteInfoMap(SiteInfo.SsoType ssoType)
	{
		JSONArray jsonArray = mRoot.optJSONArray(JSON_BROWSER_SITES);
		List<JSONObject> jsonObjects = getJSONObjectList(jsonArray);
		Map<String, SiteInfo> siteInfoMap = new HashMap<String, SiteInfo>();

		for(JSONObject jo: jsonObjects)
		{
			SiteInfo siteInfo = SiteInfo.create(jo);
			
			// A null ssoType keeps every site. Keys are site URLs, so when two entries share a URL
			// the later one in the array replaces the earlier.
			if(ssoType == null || siteInfo.getSsoType() == ssoType)
				siteInfoMap.put(siteInfo.getUrl(), siteInfo);
		}
		
		return siteInfoMap;
	}
	
	public long getThemeColor()
	{
		long themeColor = 0;

		try
		{
			// The value is hexadecimal text held in a long, so 8-digit colours fit. Example:
			// "FF336699" gives 4281558681. Text that is not hex leaves the result at 0.
			String themeColorText = mRoot.optString(JSON_THEME_COLOR, "0");
		
			themeColor = Long.parseLong(themeColorText, 16);
		}
		catch (NumberFormatException e)
		{}

		return themeColor;
	}
	
	public List<String> getUrlWhiteList()
	{
		JSONArray jsonArray = mRoot.optJSONArray(JSON_BROWSER_SITES);
		List<SiteInfo> siteInfoList = getSiteInfoList(jsonArray);
		List<String> urlWhiteList = new ArrayList<String>();
		
		// URLs come out in array order, and duplicates are kept, unlike in the URL-keyed maps.
		for(SiteInfo si: siteInfoList)
			urlWhiteList.add(si.getUrl());
		
		return urlWhiteList;
	}
	
	public String getViewTitle()
	{
		return mRoot.optString(JSON_VIEW_TITLE, "");
	}
	
	public String homePageUrl()
	{
		String url = mRoot.optString(JSON_BROWSER_HOME_PAGE_URL, null);
		
		if(!isTrimmedEmpty(url) && !url.startsWith("http"))
			url = "http://" + url;
		
		return url;
	}
	
	public String httpProxyHost()
	{
		return mRoot.optString(JSON_BROWSER_HTTP_PROXY_HOST, null);
	}

	public int httpProxyPort()
	{
		int port = 0;
		String portStr = mRoot.optString(JSON_BROWSER_HTTP_PROXY_PORT, null);
		
		// A missing or empty value gives port 0; other text goes to Integer.parseInt, which throws
		// NumberFormatException if it is not a number.
		if(portStr != null && portStr.length() > 0)
			port = Integer.parseInt(portStr);
		
		return port;
	}
	
	public boolean isKrb5Enabled()
	{
		// A missing krb5 key reads as "" and so counts as disabled.
		return !getKrb5ConfFile().isEmpty();
	}
	
	public String proxyConfUrl(String defaultUrl)
	{
		return mRoot.optString(JSON_BROWSER_PROXY_CONF_URL, defaultUrl);
	}
	
	public boolean showNavigationBar(boolean defVal)
	{
		return mRoot.optBoolean(JSON_BROWSER_NAVIGATION_BAR, defVal);
	}

	public boolean showToolBar(boolean defVal)
	{
		return mRoot.optBoolean(JSON_BROWSER_SHOW_TOOL_BAR, defVal);
	}
	
	/**
	 * One parsed "sites" entry; the custom script is normalized once, when the object is built.
	 */
	public static final class SiteInfo
	{
		private static final String JSON_BROWSER_SITE_URL = "url";
		private static final String JSON_BROWSER_SITE_NAME = "name";
		private static final String JSON_BROWSER_SITE_SSOTYPE = "sso_type";
		private static final String JSON_BROWSER_SITE_CUSTOM_SCRIPT = "sso_script";
		private static final String JSON_BROWSER_SITE_BOOKMARK = "bookmark";
		private static final String JSON_BROWSER_SITE_USE_FAVICON = "use_favicon";
		private static final String JSON_BROWSER_SITE_ALLOW_CLOSE = "allow_close";
		private static final String JSON_BROWSER_SITE_ICON = "icon";
		
		/**
		 * Maps the numeric sso_type to a kind of login; OWA2007 and JIRA also carry a JavaScript
		 * template with two %s slots, filled with user name then password.
		 */
		public enum SsoType
		{
			INVALID(-1, ""),
			AUTO(0, ""),
			PLAIN(1, ""),
			DIGEST(2, ""),
			NTLM(3, ""),
			CLIENT_CERT(4, ""),
			FORM(5, ""),
			KERBEROS(6, ""),
			OWA2007(7, "javascript:document.getElementById('username').value = '%s';" +
                    "document.getElementById('password').value = '%s';" +
                    "document.forms[0].submit();"),
			JIRA(8, "javascript:document.getElementById('login-form-username').value = '%s';" +
				 	"document.getElementById('login-form-password').value = '%s';" +
				 	"document.forms[0].submit();"),
			CUSTOM(9, "");
			
			private final int mVal;
			private final String mScriptTemplate;
			
			private SsoType(int val, String template)
			{
				mVal = val;
				mScriptTemplate = template;
			}
			
			/**
			 * Linear search by numeric code; any code with no constant maps to INVALID.
			 */
			public static SsoType parse(int val)
			{
				for(SsoType type: SsoType.values())
				{
					if(val == type.value())
						return type;
				}
				
				return INVALID;
			}
			
			public static SsoType parse(String val)
			{
				SsoType type = null;
				
				try
				{
					// Non-numeric text also gives INVALID: "6" gives KERBEROS, but "kerberos"
					// gives INVALID.
					type = SsoType.parse(Integer.parseInt(val));
				}
				catch(NumberFormatException e)
				{
					type = SsoType.INVALID;
				}
				
				return type;
			}
			
			private int value()
			{
				return mVal;
			}
			
			public String getScriptTemplate()
			{
				return mScriptTemplate;
			}
			
			public boolean isHttpAuth()
			{
				return this == NTLM || this == KERBEROS || 
					   this == PLAIN || this == DIGEST;
			}
		}
		
		private static final String DEFAULT_SCRIPT = "";
		
		private String mName;
		private String mUrl;
		private SsoType mSsoType;
		private String mSsoScript;
		private boolean mUseFavIcon;
		private boolean mAllowClose;
		private String mIcon;

		public static SiteInfo create(String url, String name, String ssoTypeText, String customScript)
		{
			SsoType ssoType = SsoType.parse(ssoTypeText);
			
			// Sites built from text get favicon and close turned off and an empty icon path.
			return new SiteInfo(url, name, ssoType, customScript, false, false, "");
		}
		
		public static SiteInfo create(JSONObject jsonObject)
		{
			return new SiteInfo(
								jsonObject.optString(JSON_BROWSER_SITE_URL),
								jsonObject.optString(JSON_BROWSER_SITE_NAME),
								SsoType.parse(jsonObject.optInt(JSON_BROWSER_SITE_SSOTYPE, -1)),
								jsonObject.optString(JSON_BROWSER_SITE_CUSTOM_SCRIPT),
								jsonObject.optBoolean(JSON_BROWSER_SITE_USE_FAVICON, false),
								jsonObject.optBoolean(JSON_BROWSER_SITE_ALLOW_CLOSE, false),
								jsonObject.optString(JSON_BROWSER_SITE_ICON, "")
							   );
		}
		
		private SiteInfo(String url, String name, SsoType ssoType, String ssoScript, 
						 Boolean useFavIcon, Boolean allowClose, String icon)
		{
			mName = name;
			mUrl = url;
			mSsoType = ssoType;
			mSsoScript = sanitizeCustomScript(ssoScript);
			mUseFavIcon = useFavIcon;
			mAllowClose = allowClose;
			mIcon = icon;
		}
		
		private String sanitizeCustomScript(String customScript)
		{
			// turn %@ (obj-c objects) into %s (Java format specifiers)
			String sanitizedCustomScript = null;
			
			// Example: "f.u.value='%@'" becomes "javascript:f.u.value='%s'", ready for
			// String.format. Null or empty input stays null, so getSsoScript returns null rather
			// than "".
			if(customScript != null && !customScript.isEmpty())
			{
				StringBuilder script = new StringBuilder();
				
				if(!customScript.startsWith("javascript:"))
					script.append("javascript:");
				
				sanitizedCustomScript = script
									   	.append(customScript.replaceAll("%@", "%s"))
									   	.toString();
			}
			
			return sanitizedCustomScript;
		}

		public boolean allowClose()
		{
			return mAllowClose;
		}

		public String getIconAssetPath()
		{
			return mIcon;
		}
		
		public String getName()
		{
			return mName;
		}
		
		public String getSsoScript()
		{
			return mSsoScript;
		}
		
		public SsoType getSsoType()
		{
			return mSsoType;
		}
		
		public String getUrl()
		{
			return mUrl;
		}
		
		public boolean useFavIcon()
		{
			return mUseFavIcon;
		}
	}
}

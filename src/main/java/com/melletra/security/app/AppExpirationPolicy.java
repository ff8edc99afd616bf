/*
 * Reads an app's validity window from the policy_attributes object of a JSON policy and tests a
 * given time against it. The start date is parsed as given. The end date gets a 23:59 time
 * appended when DateUtils finds no minutes in it, so the whole last day counts. A date string that
 * fails to parse yields a null Date rather than an exception.
 */
package com.melletra.security.app;

import com.melletra.commons.lang.DateUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AppExpirationPolicy 
{
	private JSONObject mAttribs;
	
	public AppExpirationPolicy(String jsonPolicy) throws JSONException
	{		
		// Construction throws JSONException when the text is not JSON or has no policy_attributes
		// object.
		mAttribs = parseJsonAttribs(jsonPolicy);
	}

	private JSONObject getAttribs()
	{
		return mAttribs;
	}
	
	private String getEndOfDay(String date)
	{
		String modDate = date;
		
		if(!DateUtils.hasMinutes(modDate))
		{
			modDate = modDate + "T23:59";
		}

		return modDate;
	}
	
	private Date parseDate(String dateString)
	{
		Date date = null;

		try
		{
			date = DateUtils.createDate(dateString);
		}
		catch(ParseException pe) {}
				
		return date;
	}
	
	private static JSONObject parseJsonAttribs(String jsonPolicy) throws JSONException
	{
		return new JSONObject(jsonPolicy).getJSONObject("policy_attributes");
	}
	
	public Date getEndDate()
	{
		return parseDate(getEndOfDay(getAttribs().optString("app_expiration_end_date")));
	}
	
	public String getEndDateString()
	{
		return DateUtils.getUserDateString(getEndDate());
	}
	
	public Date getStartDate()
	{
		return parseDate(getAttribs().optString("app_expiration_start_date"));
	}
	
	public String getStartDateString()
	{
		return DateUtils.getUserDateString(getStartDate());
	}
	
	public boolean isAppExpired(Date now)
	{
		// Both bounds are inclusive, since a time equal to either one is not expired. Example: an
		// end date with no time becomes 23:59 that day, so a check at 23:58 on that day is not
		// expired.
		return now.before(getStartDate()) || now.after(getEndDate());
	}
}

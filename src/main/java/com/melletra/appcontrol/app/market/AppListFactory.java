/*
 * Turns a JSON array of application records from the server into an AppList of AppEntry objects.
 * parse reads each element in order, requires the four core string fields, adds the optional
 * policy hash when present, and appends the entry. A JSON or validation failure on any element
 * aborts the whole list with an InvalidDataError, so callers never receive a partial list.
 */
package com.melletra.appcontrol.app.market;

import com.melletra.appcontrol.model.InvalidDataModelInput;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListFactory {	
		
	// public api
	public AppList parse(JSONArray jsonApps) throws InvalidDataError {	
		// A null array is rejected before the loop, so an empty array is the only input that
		// yields an empty list.
		if (jsonApps == null)
			throw new InvalidDataError("Unable to retrieve list of applications in server");
		try {
			AppList output = new AppList();
			JSONObject jsonApp;
			String name, packageName, apkUrl, iconUrl;
			String policyHash;
			
			AppEntry app;		
			for (int i = 0; i < jsonApps.length(); i++) {
				jsonApp = jsonApps.getJSONObject(i);
				
				// core data
				name = jsonApp.getString("name");
				packageName = jsonApp.getString("package_name");
				apkUrl = jsonApp.getString("apk_url");
				iconUrl = jsonApp.getString("icon_url");
				app = new AppEntry(name, packageName, apkUrl, iconUrl);
				
				// optional data
				if (jsonApp.has("policy_hash")) {
					policyHash = jsonApp.getString("policy_hash");
					app.setPolicyHash(policyHash);
				}
				
				// done
				output.add(app);
			}
			
			// done
			return output;
		}
		catch (JSONException e) {
			throw new InvalidDataError( "Unable to parse list of applications from server" );
		}	
		catch (InvalidDataModelInput e) {
			throw new InvalidDataError( "Unable to retrieve list of applications from server" );
		}					
	}
}

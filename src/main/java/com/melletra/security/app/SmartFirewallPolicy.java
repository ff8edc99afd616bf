package com.melletra.security.app;

import com.melletra.appcontrol.app.policy.VersionConstant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The smart firewall part of the policy's attributes.
 */
public class SmartFirewallPolicy
{
	private JSONObject mAttribs;

	public SmartFirewallPolicy(String jsonPolicy) throws JSONException
	{
		mAttribs = new JSONObject(jsonPolicy).getJSONObject("policy_attributes");
	}

	/**
	 * The policy writes flags as "1" or "0"; "true" and "false" count as well.
	 */
	private boolean isOn(String key) {
		final String value = mAttribs.optString(key, "0");
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	public boolean getBlockTCP() {
		return isOn(VersionConstant.VALUE_FIREWALL_BLOCK_NON_SSL_TCP);
	}

	public boolean getBlockUDP() {
		return isOn(VersionConstant.VALUE_FIREWALL_BLOCK_NON_DNS_UDP);
	}

	public boolean getRestrictSSL() {
		return isOn(VersionConstant.VALUE_FIREWALL_RESTRICT_SSL);
	}
}

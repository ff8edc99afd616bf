package com.melletra.security.app;

import com.melletra.appcontrol.app.policy.VersionConstant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VPN PIN part of the policy's attributes.
 */
public class VPNPolicy
{
	private JSONObject mAttribs;

	/**
	 * With empty attributes, every getter returns its default.
	 */
	public VPNPolicy() {
		mAttribs = new JSONObject();
	}

	public VPNPolicy(String jsonPolicy) throws JSONException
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

	public boolean isPinAuthEnabled() {
		return isOn(VersionConstant.VALUE_POLICY_VPN_PIN_AUTH);
	}

	public boolean isPinLockoutEnabled() {
		return isOn(VersionConstant.VALUE_POLICY_VPN_PIN_LOCKOUT_ENABLED);
	}

	public int pinMaxFailedAttemptsBeforeLockout() {
		return mAttribs.optInt(VersionConstant.VALUE_POLICY_VPN_PIN_INVALID_RETRIES, 0);
	}

	public int pinLength() {
		return mAttribs.optInt(VersionConstant.VALUE_POLICY_VPN_PIN_AUTH_LENGTH, 0);
	}

	@Override
	public String toString() {
		return mAttribs.toString();
	}
}

package com.melletra.security.app;

import com.melletra.appcontrol.app.policy.VersionConstant;

import org.json.JSONException;

/**
 * The VPN PIN part of the policy's attributes.
 */
public class VPNPolicy extends PolicyParserBase
{
	/**
	 * With empty attributes, every getter returns its default.
	 */
	public VPNPolicy() {
	}

	public VPNPolicy(String jsonPolicy) throws JSONException
	{
		super(jsonPolicy);
	}

	public boolean isPinAuthEnabled() {
		return isOn(VersionConstant.VALUE_POLICY_VPN_PIN_AUTH);
	}

	public boolean isPinLockoutEnabled() {
		return isOn(VersionConstant.VALUE_POLICY_VPN_PIN_LOCKOUT_ENABLED);
	}

	public int pinMaxFailedAttemptsBeforeLockout() {
		return getAttribs().optInt(VersionConstant.VALUE_POLICY_VPN_PIN_INVALID_RETRIES, 0);
	}

	public int pinLength() {
		return getAttribs().optInt(VersionConstant.VALUE_POLICY_VPN_PIN_AUTH_LENGTH, 0);
	}

	@Override
	public String toString() {
		return getAttribs().toString();
	}
}

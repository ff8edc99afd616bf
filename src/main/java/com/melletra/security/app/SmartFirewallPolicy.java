package com.melletra.security.app;

import com.melletra.appcontrol.app.policy.VersionConstant;

import org.json.JSONException;

/**
 * The smart firewall part of the policy's attributes.
 */
public class SmartFirewallPolicy extends PolicyParserBase
{
	public SmartFirewallPolicy(String jsonPolicy) throws JSONException
	{
		super(jsonPolicy);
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

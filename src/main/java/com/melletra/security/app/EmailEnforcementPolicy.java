/*
 * Parses an email enforcement policy through PolicyParserBase and maps its email_action attribute
 * to an EmailAction. create does not pass on a JSONException from bad input; it returns a policy
 * built from an empty JSON object instead. A missing email_action reads as "none".
 */
package com.melletra.security.app;

import java.util.Locale;

import org.json.JSONException;

public final class EmailEnforcementPolicy extends PolicyParserBase
{
    private static final String EMAIL_ACTION = "email_action";

    public enum EmailAction
    {
    	NONE,
        ALLOW_SECURE,
        ALLOW_WARN,
        BLOCK
    }
    
    private EmailEnforcementPolicy(String jsonPolicy) throws JSONException
    {
    	super(jsonPolicy);
    }

    public static EmailEnforcementPolicy create(String jsonPolicy)
    {
    	EmailEnforcementPolicy policy = null;
    	
    	try
    	{
    		policy = new EmailEnforcementPolicy(jsonPolicy);
    	}
    	catch(JSONException je)
    	{
    		policy = createEmptyPolicy();
    	}
    	
    	return policy;
    }
    
    public static EmailEnforcementPolicy createEmptyPolicy()
    {
    	try
    	{
    		return new EmailEnforcementPolicy("{ }");
    	}
    	catch(JSONException je)
    	{
    		// never gonna get here
    		throw new IllegalArgumentException("Could not create empty policy.");
    	}
    }
    
    public EmailAction getAction()
    {
    	String action = getAttribs().optString(EMAIL_ACTION, "none");
    	
    	// A fixed locale makes upper-casing match the constant names whatever the device locale;
    	// "allow_warn" gives ALLOW_WARN. A value that names no constant makes valueOf throw
    	// IllegalArgumentException.
    	return EmailAction.valueOf(action.toUpperCase(Locale.US));
    }
}

/*
 * Holds passphrase rules (length, character classes, expiry units, reuse count) and failed-login
 * settings, and can be filled two ways. The no-argument constructor or build() keeps the field
 * defaults so setters can be chained. The JSON constructor reads each key under
 * "policy_attributes" through the same setters and also derives values: it drops a warning period
 * that is not shorter than the required one, and it zeroes the failed-attempt limit unless the
 * action and protocol allow it. The POLICY_* and VALUE_* constants are not read inside this class.
 */
package com.melletra.security.app;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class pulls out the Passphrase Policy from the JSON Policy settings.
 * Checking the Pin / Passphrase against the policy is handled by
 * PassphraseChecker.
 *
 */
public class PassphrasePolicy
{
    // DO NOT CHANGE ANY OF THE VALUES FOR THE BELOW CONSTANTS
    public static final int POLICY_N_UNIQUE_PASSPHRASES = 0; // # unique passphrases user must use before re-using the same passphrase
    public static final int POLICY_PASS_NUM_UNITS_REQUIRE_NEW = 1; // # of units used in formula to calculate num days | weeks | months for required passphrase update
    public static final int POLICY_PASS_NUM_UNITS_WARN_REQUIRE_NEW = 2; // # of units used in formula to calculate num days | weeks | months for *warning* of passphrase update
    public static final int POLICY_PASSPHRASE_EXPIRATION_UNITS = 3; // required passphrase update: Never, Day(s), Week(s), or Month(s)
    public static final int POLICY_PASS_MIN_LENGTH = 4; // min number of characters for user passphrase
    public static final int POLICY_PASS_NUM_FAILED_ATTEMPTS_LOCKOUT = 5; // # of consecutive failed logins before a lockout
    
    public static final int VALUE_POLICY_VPN_UNAME_CASE_INSENSITIVE = 6; // user name is case-insensitive, do not check username case in password
    
    
    // defaults
    private int mMinLength = 6;
    /**
     * parseJsonAttribs repeats 5 and 6 as its fallbacks, so both construction paths agree when the
     * keys are absent; change them together.
     */
    private int mTimeout = 5;
    
    private int mRequireNPreviousUniquePassphrases = 0;
    /**
     * Unit code from "pass_age_unit"; it is 0 both by default and when the key is absent.
     */
    private int mPassphraseExpirationUnits = 0;
    private int mRequireNUnitsPassphraseUpdate = 0;
    private int mRequireNUnitsWarnPassphraseUpdate = 0;
    /**
     * The no-argument path keeps "lockout" here, but the JSON path falls back to "nothing" when
     * the key is absent.
     */
    private String mRequirePassNumFailedAction = "lockout";
    private int mRequireNumFailedLoginAttemptsBeforeLockout = 0;       
    private String mRequireLockoutPhoneNumber = null;
    private String mRequireLockoutEmailSubj = null;
    private String mRequireLockoutEmailAddr = null;    
    
    /**
     * All flags start off, so a policy built without setters enforces only the minimum length.
     */
    private boolean mRequireAlpha = false;
    private boolean mRequireAlphaLower = false;
    private boolean mRequireAlphaUpper = false;
    private boolean mRequireNum = false;
    private boolean mRequireSpecialChar = false;
    private boolean mAllowUnameCaseInsensitive = false;
    
    
    
    /**
     * Keeps every field default. build() wraps this for chained calls such as
     * build().setMinLength(8).setRequireNum(true).
     */
    public PassphrasePolicy ()
    {

    }
    
    public PassphrasePolicy (String policy) throws JSONException
    {
        parseJsonAttribs(policy);
    }

    public static PassphrasePolicy build()
    {
        return new PassphrasePolicy();
    }
    
    
    /**
     * Accepts flags written as numbers or text. optString renders both 1 and "1" as "1", giving
     * true, and 0 or "0" gives false. Any other value is left to optBoolean, which falls back to
     * defaultVal when the value is not a boolean.
     */
    private boolean parseBool (JSONObject js, String key, Boolean defaultVal)
    {
        String val = null;
        
        val = js.optString(key);
        if (val != null) {
            if (val.equals("1")) {
                return true;
            } else if (val.equals("0")) {
                return false;
            }
        }
        
        return js.optBoolean(key, defaultVal);
    }
    
    
    /**
     * Throws JSONException before any field changes if the text is not a JSON object or lacks a
     * "policy_attributes" object.
     */
    private void parseJsonAttribs (String policy) throws JSONException 
    {
        JSONObject root = new JSONObject(policy);
        JSONObject attribs = root.getJSONObject("policy_attributes");
        
        setTimeout(attribs.optInt("pass_timeout",5));
        setMinLength(attribs.optInt("pass_min_length", 6));
        
        setRequireAlpha(parseBool(attribs,"pass_alpha",false));
        setRequireAlphaLower(parseBool(attribs,"pass_alpha_lower",false));
        setRequireAlphaUpper(parseBool(attribs,"pass_alpha_upper",false));
        setRequireNum(parseBool(attribs,"pass_numeric",false));
        setRequireSpecialChar(parseBool(attribs,"pass_special",false));
        setAllowUnameCaseInsensitive(parseBool(attribs,"uname_case_insensitive",false));
        
        
        
        setRequireNPreviousUniquePassphrases(attribs.optInt("pass_num_unique", 0));
        setPassphraseExpirationUnits(attribs.optInt("pass_age_unit", 0));
        
        setRequireNUnitsPassphraseUpdate(attribs.optInt("pass_num_units_require_new", 0));
        setRequireNUnitsWarnPassphraseUpdate(attribs.optInt("pass_num_units_warn_require_new", 0));
        // Must run after both setters above. It keeps a warning only when it comes strictly before
        // the requirement: require 30 with warn 7 stays 7, require 30 with warn 30 becomes 0, and
        // require 0 with warn 5 becomes 0.
        if(requireNUnitsPassphraseUpdate() <= requireNUnitsWarnPassphraseUpdate()) {
            setRequireNUnitsWarnPassphraseUpdate(0);
        }
        
        // Set before the branch below, which reads it back through requirePassNumFailedAction().
        setRequirePassNumFailedAction(attribs.optString("pass_num_failed_action", "nothing"));
        String vpnProto = attribs.optString("vpn_protocol", "dummy");
        String fedId = attribs.optString("federation_id", "");
        
        // With vpn_protocol "map", the attempt limit survives only when federation_id is empty and
        // the action is "wipe". Otherwise it survives only for "lockout" or "wipe". For example,
        // protocol "dummy" with action "lockout" and 5 attempts keeps 5, while protocol "map" with
        // the same values stores 0.
        if (vpnProto.equals("map") && ((!fedId.equals("")) || (!"wipe".equals(requirePassNumFailedAction())))) {
            setRequireNumFailedLoginAttemptsBeforeLockout(0);
        } else if (!"lockout".equals(requirePassNumFailedAction()) && !"wipe".equals(requirePassNumFailedAction())) {
            // if we aren't checking for lockouts, don't store the num attempts
            setRequireNumFailedLoginAttemptsBeforeLockout(0);
        } else {
            setRequireNumFailedLoginAttemptsBeforeLockout(attribs.optInt("pass_num_failed_attempts", 0));
        }        
        
        // optString with a null fallback leaves these fields null when the key is absent.
        setRequireLockoutPhoneNumber(attribs.optString("lockout_phone_num", null));
        setRequireLockoutEmailSubj(attribs.optString("lockout_email_subj", null));
        setRequireLockoutEmailAddr(attribs.optString("lockout_email_addr", null));
        
    }





    public boolean allowUnameCaseInsensitive() {
        return mAllowUnameCaseInsensitive;
    }

    
    

    /**
     * Same flag as an int, 1 for true and 0 for false.
     */
    public int getAllowUnameCaseInsensitiveValue() {
        return mAllowUnameCaseInsensitive ? 1 : 0;
    }

    public int getMinLength() {
        return mMinLength;
    }


    public int getPassphrasExpirationUnits() {
        return mPassphraseExpirationUnits;
    }

  
    public int getTimeout() {
        return mTimeout;
    }


    public boolean requireAlpha() {
        return mRequireAlpha;
    }


    public boolean requireAlphaLower() {
        return mRequireAlphaLower;
    }


    public boolean requireAlphaUpper() {
        return mRequireAlphaUpper;
    }


    public String requireLockoutEmailAddr() {
        return mRequireLockoutEmailAddr;
    }

    public String requireLockoutEmailSubj() {
        return mRequireLockoutEmailSubj;
    }

    public String requireLockoutPhoneNumber() {
        return mRequireLockoutPhoneNumber;
    }


    public int requireNPreviousUniquePassphrases() {
        return mRequireNPreviousUniquePassphrases;
    }

   
    public int requireNUnitsPassphraseUpdate() {
        return mRequireNUnitsPassphraseUpdate;
    }


    public int requireNUnitsWarnPassphraseUpdate() {
        return mRequireNUnitsWarnPassphraseUpdate;
    }



    public boolean requireNum() {
        return mRequireNum;
    }



    /**
     * Holds 0 whenever parseJsonAttribs decided that failed attempts are not counted.
     */
    public int requireNumFailedLoginAttemptsBeforeLockout() {
        return mRequireNumFailedLoginAttemptsBeforeLockout;
    }



    public String requirePassNumFailedAction() {
        return mRequirePassNumFailedAction;
    }


    /**
     * Exact, case-sensitive match, so "Lockout" counts as neither lockout nor wipe.
     */
    public boolean requirePassNumFailedActionLockout() {
        return mRequirePassNumFailedAction.equals("lockout");
    }
    
    public boolean requirePassNumFailedActionWipe() {
        return mRequirePassNumFailedAction.equals("wipe");
    }



    public boolean requireSpecialChar() {
        return mRequireSpecialChar;
    }



    public PassphrasePolicy setAllowUnameCaseInsensitive(boolean allowUnameCaseInsensitive) {
        this.mAllowUnameCaseInsensitive = allowUnameCaseInsensitive;
        return this;
    }


    public PassphrasePolicy setMinLength(int minLength) {
        this.mMinLength = minLength;
        return this;
    }


    public PassphrasePolicy setPassphraseExpirationUnits(
            int passphraseExpirationUnits) {
        this.mPassphraseExpirationUnits = passphraseExpirationUnits;
        return this;
    }


    public PassphrasePolicy setRequireAlpha(boolean requireAlpha) {
        this.mRequireAlpha = requireAlpha;
        return this;
    }


    public PassphrasePolicy setRequireAlphaLower(boolean requireAlphaLower) {
        this.mRequireAlphaLower = requireAlphaLower;
        return this;
    }



    public PassphrasePolicy setRequireAlphaUpper(boolean requireAlphaUpper) {
        this.mRequireAlphaUpper = requireAlphaUpper;
        return this;
    }



    public PassphrasePolicy setRequireLockoutEmailAddr(
            String requireLockoutEmailAddr) {
        this.mRequireLockoutEmailAddr = requireLockoutEmailAddr;
        return this;
    }


    public PassphrasePolicy setRequireLockoutEmailSubj(
            String requireLockoutEmailSubj) {
        this.mRequireLockoutEmailSubj = requireLockoutEmailSubj;
        return this;
    }



    public PassphrasePolicy setRequireLockoutPhoneNumber(
            String requireLockoutPhoneNumber) {
        this.mRequireLockoutPhoneNumber = requireLockoutPhoneNumber;
        return this;
    }



    public PassphrasePolicy setRequireNPreviousUniquePassphrases(
            int requireNPreviousUniquePassphrases) {
        this.mRequireNPreviousUniquePassphrases = requireNPreviousUniquePassphrases;
        return this;
    }



    /**
     * Setting these two directly skips the warn-below-require rule that parseJsonAttribs applies.
     */
    public PassphrasePolicy setRequireNUnitsPassphraseUpdate(
            int requireNUnitsPassphraseUpdate) {
        this.mRequireNUnitsPassphraseUpdate = requireNUnitsPassphraseUpdate;
        return this;
    }



    public PassphrasePolicy setRequireNUnitsWarnPassphraseUpdate(
            int requireNUnitsWarnPassphraseUpdate) {
        this.mRequireNUnitsWarnPassphraseUpdate = requireNUnitsWarnPassphraseUpdate;
        return this;
    }



    public PassphrasePolicy setRequireNum(boolean requireNum) {
        this.mRequireNum = requireNum;
        return this;
    }



    /**
     * Stored as given, without the action and protocol checks of parseJsonAttribs.
     */
    public PassphrasePolicy setRequireNumFailedLoginAttemptsBeforeLockout(
            int requireNumFailedLoginAttemptsBeforeLockout) {
        this.mRequireNumFailedLoginAttemptsBeforeLockout = requireNumFailedLoginAttemptsBeforeLockout;
        return this;
    }



    /**
     * The two action tests above call equals on this value, so it must not be null.
     */
    public PassphrasePolicy setRequirePassNumFailedAction(
            String requirePassNumFailedAction) {
        this.mRequirePassNumFailedAction = requirePassNumFailedAction;
        return this;
    }



    public PassphrasePolicy setRequireSpecialChar(boolean requireSpecialChar) {
        this.mRequireSpecialChar = requireSpecialChar;
        return this;
    }


    /**
     * Returns void, unlike the other setters, so it cannot sit in a setter chain.
     */
    public void setTimeout (int timeout)
    {
        this.mTimeout = timeout;
    }


}

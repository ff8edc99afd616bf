/*
 * Tests a passphrase against the rules of a PassphrasePolicy and turns the resulting code into a
 * message for the user. check applies the rules in a fixed order and stops at the first failure,
 * so only one code comes back. getErrMessage then gives the text for that code, reading the
 * policy's minimum length again. The policy is held by reference, so setter calls on it after
 * construction affect later checks and messages.
 */
package com.melletra.security.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PassphraseChecker
{
    public final static int ERR_OK = 0;
    public final static int ERR_PIN_TOO_SHORT = 1;
    public final static int ERR_PIN_POLICY_NO_ALPHA = 2;
    public final static int ERR_PIN_POLICY_NO_UPPER = 3;
    public final static int ERR_PIN_POLICY_NO_LOWER = 4;
    public final static int ERR_PIN_POLICY_NO_NUM = 5;
    public final static int ERR_PIN_POLICY_NO_SPECIAL = 6;
    public final static int ERR_PIN_POLICY_FAIL = 7;

    private final static String MSG_ERR_PIN_TOO_SHORT = "Passphrase must be at least %d characters long.";
    private final static String MSG_ERR_PASS_NO_ALPHA = "Passphrase requires at least 1 alphabetic character.";
    private final static String MSG_ERR_PASS_NO_ALPHA_UPPER = "Passphrase requires at least 1 upper case alpha character.";
    private final static String MSG_ERR_PASS_NO_ALPHA_LOWER = "Passphrase requires at least 1 lower case alpha character.";
    private final static String MSG_ERR_PASS_NO_NUM = "Passphrase requires at least 1 number.";
    private final static String MSG_ERR_PASS_NO_SPECIAL = "Passphrase requires at least 1 special character.";
    private final static String MSG_ERR_PIN_POLICY_FAIL = "Passphrase needs to be more complex.";



    private PassphrasePolicy mPolicy = null;

    public PassphraseChecker(PassphrasePolicy policy)
    {
        mPolicy = policy;
    }

    /**
     * Each check* helper compiles a one-character class and uses find, so a single matching
     * character anywhere is enough. Only ASCII letters and digits are recognised as such.
     */
    private boolean checkAlpha(CharSequence pass)
    {
        Pattern p = Pattern.compile("[A-Za-z]");
        Matcher m = p.matcher(pass);

        if (!m.find())
            return false;

        return true;
    }



    private boolean checkAlphaUpper (CharSequence pass)
    {
        Pattern p = Pattern.compile("[A-Z]");
        Matcher m = p.matcher(pass);

        if (!m.find())
            return false;

        return true;
    }

    private boolean checkAlphaLower (CharSequence pass)
    {
        Pattern p = Pattern.compile("[a-z]");
        Matcher m = p.matcher(pass);

        if (!m.find())
            return false;

        return true;
    }

    private boolean checkNum(CharSequence pass)
    {
        Pattern p = Pattern.compile("[0-9]");
        Matcher m = p.matcher(pass);

        if (!m.find())
            return false;

        return true;
    }

    private boolean checkSpecial(CharSequence pass)
    {
        // Anything outside ASCII letters and digits counts as special, including a space or an
        // accented letter such as é.
        Pattern p = Pattern.compile("[^A-Za-z0-9]");
        Matcher m = p.matcher(pass);

        if (!m.find())
            return false;

        return true;
    }


    /**
     * Checks the passphrase against the policy
     *
     * @param pass
     * @return an error code. Returns ERR_OK if passphrase is okay
     */
    public int check(final CharSequence pass)
    {
        // Length is checked first, then alpha, upper, lower, number and special. For example, with
        // minimum 6 and every flag on, "ab1" returns ERR_PIN_TOO_SHORT. "abcdef" returns
        // ERR_PIN_POLICY_NO_UPPER, because the alpha check passes first.
        int errCode = ERR_OK;

        // length counts UTF-16 chars; a null pass throws NullPointerException here.
        if (mPolicy.getMinLength() > pass.length())
        {
            errCode = ERR_PIN_TOO_SHORT;
        }
        else if (mPolicy.requireAlpha() && (!checkAlpha(pass)))
        {
            errCode = ERR_PIN_POLICY_NO_ALPHA;
        }
        else if (mPolicy.requireAlphaUpper() && (!checkAlphaUpper(pass)))
        {
            errCode = ERR_PIN_POLICY_NO_UPPER;
        }
        else if (mPolicy.requireAlphaLower() && (!checkAlphaLower(pass)))
        {
            errCode = ERR_PIN_POLICY_NO_LOWER;
        }
        else if (mPolicy.requireNum() && (!checkNum(pass)))
        {
            errCode = ERR_PIN_POLICY_NO_NUM;
        }
        else if (mPolicy.requireSpecialChar() && (!checkSpecial(pass)))
        {
            errCode = ERR_PIN_POLICY_NO_SPECIAL;
        }

        return errCode;

    }

    public String getErrMessage (int code)
    {
        String msg = null;

        switch (code)
        {
            case ERR_PIN_TOO_SHORT:
                // Reads the current minimum length, so with 8 the text reads "Passphrase must be
                // at least 8 characters long."
                msg = String.format(MSG_ERR_PIN_TOO_SHORT, mPolicy.getMinLength());
                break;

            case ERR_PIN_POLICY_NO_ALPHA:
                msg = MSG_ERR_PASS_NO_ALPHA;
                break;

            case ERR_PIN_POLICY_NO_LOWER:
                msg = MSG_ERR_PASS_NO_ALPHA_LOWER;
                break;

            case ERR_PIN_POLICY_NO_UPPER:
                msg = MSG_ERR_PASS_NO_ALPHA_UPPER;
                break;

            case ERR_PIN_POLICY_NO_NUM:
                msg = MSG_ERR_PASS_NO_NUM;
                break;

            case ERR_PIN_POLICY_NO_SPECIAL:
                msg = MSG_ERR_PASS_NO_SPECIAL;
                break;

            // check never returns ERR_PIN_POLICY_FAIL. This branch gives the generic text for that
            // code, for ERR_OK and for any unknown code alike.
            default:
                msg = MSG_ERR_PIN_POLICY_FAIL;
                break;

        }

        return msg;
    }

}

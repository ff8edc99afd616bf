/*
 * Parses policy JSON through the base parser and keeps the raw text. The email enforcement policy
 * is built from that text on its first request and is reused afterwards.
 */
package com.melletra.android.policy;

import com.melletra.security.app.EmailEnforcementPolicy;
import com.melletra.security.app.PolicyParserBase;

import org.json.JSONException;

public class PolicySettings extends PolicyParserBase {

    private String mRawJson;

    private EmailEnforcementPolicy mEmailEnforcementPolicy;

    public PolicySettings(String rawJson) throws JSONException {
        super(rawJson);
        mRawJson = rawJson;
    }

    public EmailEnforcementPolicy getEmailEnforcementPolicy() {

        // If create returns null, the policy is rebuilt on every call.
        if(mEmailEnforcementPolicy == null) {
            mEmailEnforcementPolicy = EmailEnforcementPolicy.create(mRawJson);
        }

        return mEmailEnforcementPolicy;
    }

}

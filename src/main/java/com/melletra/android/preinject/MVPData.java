/*
 * Holds one prebuilt security policy as a JSON string constant.
 */
package com.melletra.android.preinject;

public class MVPData {
    /**
     * The JSON has a hash, a server block, string-valued policy_attributes such as email_action
     * "allow_secure" and pass_min_length "6", and a policies array listing the enabled policy
     * names.
     */
    public static final String POLICY =
					"{\"policy_hash\":\"7ba2f918-7e83-46bb-91b6-c778c3ce1b63\",\"server\":{\"wrapped_on\":\"2015-Aug-31 07:04:49\",\"build\":\"3.4.2.9157\"},\"policy_attributes\":{\"pass_num_failed_action\":\"nothing\",\"pass_alpha\":\"0\",\"email_action\":\"allow_secure\",\"pass_num_units_warn_require_new\":\"0\",\"pass_timeout\":\"60\",\"pass_numeric\":\"0\",\"pass_special\":\"0\",\"pass_min_length\":\"6\",\"pass_age_unit\":2,\"pass_num_unique\":\"0\",\"app_expiration_end_date\":\"2016-04-04\",\"pass_alpha_lower\":\"0\",\"pass_num_units_require_new\":\"0\",\"pass_num_failed_attempts\":\"5\",\"app_expiration_start_date\":\"2015-03-04\",\"pass_alpha_upper\":\"0\"},\"policies\":[\"pass\",\"dar\",\"email\",\"jailbreak\",\"copy-paste\",\"fips\",\"app_expiration\"]}";
}

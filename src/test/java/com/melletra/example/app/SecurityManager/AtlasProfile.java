package com.melletra.example.app.SecurityManager;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app as wrapped for the maker's own gateway (Atlas mode: protocol "map", certificates
 * provisioned automatically): its packaged VPN profile is this one instead of the ipsec profile
 * that the app ships.
 */
@Implements(value = VpnActivityBase.class, isInAndroidSdk = false)
public class AtlasProfile extends ShadowActivity {

    @Implementation
    protected static String getInjectedProfileData(Context context) {
        return "{\"vpn_protocol\":\"map\",\"vpn_server\":\"localhost:4500\",\"vpn_group\":\"atp\","
                + "\"vpn_auth_method\":\"cert\",\"vpn_cert_provisioning\":0,"
                + "\"vpn_req_username\":true,\"vpn_req_password\":true}";
    }
}

/*
 * Builds content Uris, provider authorities and a provider class name so that a sender can reach a
 * content provider in another package. The methods that take a package name derive the authority
 * as that package plus BASE_MELLETRA_AUTHORITY. The getBase... methods instead take a finished
 * authority, which lets callers address other targets such as OtterProvider. Request Uris put the
 * request type in the first path segment and, in most builders, a package name in the last.
 */
package com.melletra.example.app.securechannel;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProviderUri {
    final static public String MELLETRA_PROVIDER = "SecureChannelProviderReceiver";
    final static public String OTTER_TARGET = "OtterProvider";

    final static public String BASE_MELLETRA_PKG = "com.melletra.map.";
    final static public String BASE_MELLETRA_PREFIX = ".melletra.map.";
    /**
     * The full authority is "<pkg>.melletra.map.SecureChannelProviderReceiver".
     */
    final static public String BASE_MELLETRA_AUTHORITY = BASE_MELLETRA_PREFIX + MELLETRA_PROVIDER;

    final static public String REQUEST_VERIFY = "request_verify";
    final static public String REQUEST_RECEIVER_KEY = "request_receiver_key";
    final static public String SEND_SENDER_KEY = "send_sender_key";
    final static public String REQUEST_MP_DATA = "request_mp_data";
    final static public String REQUEST_MP_DATA_SSO = "request_mp_data_sso";
    final static public String REQUEST_MP_DATA_SSO_TICKET_PARAM = "sso_ticket";
    final static public String REQUEST_IS_DATA_WIPE_NEEDED = "request_is_data_wipe_needed";
    final static public String REQUEST_SAM_STATE = "request_sam_state";
    final static public String REQUEST_CUSTOM_STATE = "request_custom_state";
    final static public String UPDATE_SAM_STATE = "update_sam_state";

    final static public String CV_SENDER_KEY = "sender_key";

    /**
     * Content Uri.Builder for the given authority.
     */
    static private Uri.Builder getBaseContentUriBuilder(String authority) {
        // Only the scheme and the authority are set here; each caller appends its own path
        // segments.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority);
    }

    static private Uri.Builder getContentUriBuilder(final String baseMainPkg) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(getAuthority(baseMainPkg));
    }

    /**
     * For example, "com.x" gives "com.x.melletra.map.SecureChannelProviderReceiver";
     * getContentUriBuilder uses this as its authority.
     */
    static public String getAuthority(final String baseMainPkg) {
        return baseMainPkg + BASE_MELLETRA_AUTHORITY;
    }

    static public String getBaseAuthority(String target, String baseMainPkg) {
        // For example, target "OtterProvider" with package "com.x" gives
        // "com.x.melletra.map.OtterProvider".
        return baseMainPkg + BASE_MELLETRA_PREFIX + target;
    }

    /**
     * Used together with getBase... builders, for example getBaseRequest(getOtterAuthority(pkg),
     * REQUEST_MP_DATA, pkg).
     */
    static public String getOtterAuthority(String baseMainPkg) {
        return getBaseAuthority(OTTER_TARGET, baseMainPkg);
    }

    static public String getProviderClassName(final String baseMainPkg) {
        // For example, "com.x" gives "com.melletra.map.com.x.SecureChannelProviderReceiver", with
        // the package in the middle.
        return BASE_MELLETRA_PKG + baseMainPkg + "." + MELLETRA_PROVIDER;
    }

    /**
     * Get Uri for key on server side.
     *
     * @param baseClientPkg
     * @param baseMainPkg
     * @return
     */
    static public Uri getRequestReceiverKey(String baseClientPkg, String baseMainPkg) {
        return getContentUriBuilder(baseMainPkg).appendPath(REQUEST_RECEIVER_KEY).appendPath(baseClientPkg).build();
    }

    static public Uri getSendSenderKey(String baseClientPkg, String baseMainPkg) {
        return getContentUriBuilder(baseMainPkg).appendPath(SEND_SENDER_KEY).appendPath(baseClientPkg).build();
    }

    static public Uri getVerificationQuery(String baseMainPkg) {
        return getContentUriBuilder(baseMainPkg).appendPath(REQUEST_VERIFY).build();
    }

    /**
     * Same layout as getRequestReceiverKey, but the authority is used exactly as passed and no
     * authority is derived from a package.
     */
    static public Uri getBaseRequestReceiverKey(String authority, String baseClientPkg, String baseMainPkg) {
        return getBaseContentUriBuilder(authority).appendPath(REQUEST_RECEIVER_KEY).appendPath(baseClientPkg).build();
    }

    static public Uri getBaseSendSenderKey(String authority, String baseClientPkg, String baseMainPkg) {
        return getBaseContentUriBuilder(authority).appendPath(SEND_SENDER_KEY).appendPath(baseClientPkg).build();
    }

    static public Uri getBaseRequestMpData(String authority, String baseMainPkg) {
        return getBaseContentUriBuilder(authority).appendPath(REQUEST_MP_DATA).appendPath(baseMainPkg).build();
    }

    /**
     * Generic form of the builders above: authority, then requestType, then baseMainPkg as the
     * last path segment.
     */
    static public Uri getBaseRequest(String authority, String requestType, String baseMainPkg) {
        return getBaseContentUriBuilder(authority).appendPath(requestType).appendPath(baseMainPkg).build();
    }

    static public Uri getBaseRequest(String authority, String requestType, LinkedHashMap<String, String> params, String baseMainPkg) {

        // Uri.Builder keeps the path and the query apart, so a path segment appended after the
        // query parameters still comes before the query in the built Uri.
        Uri.Builder builder = getBaseContentUriBuilder(authority).appendPath(requestType);

        // params are consumed: each entry is removed once appended
        Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
            // Removing each entry empties the caller's map, so passing the same map again adds no
            // parameters. Because the map is a LinkedHashMap, the parameters keep their insertion
            // order.
            iter.remove();
        }

        return builder.appendPath(baseMainPkg).build();
    }
}

// Stand-in for the Facebook SDK (not served by any registry): only the members this app calls.
package com.facebook;

/** The token sent as access_token with Graph requests. */
public final class AccessToken {
    private static AccessToken sCurrentAccessToken;

    private final String mToken;
    private final String mApplicationId;
    private final String mUserId;

    public AccessToken(String token, String applicationId, String userId) {
        if (token == null) {
            throw new IllegalArgumentException("token is required");
        }
        mToken = token;
        mApplicationId = applicationId;
        mUserId = userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        sCurrentAccessToken = accessToken;
    }

    public String getToken() {
        return mToken;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getUserId() {
        return mUserId;
    }
}

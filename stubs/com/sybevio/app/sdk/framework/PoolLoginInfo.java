/* Stand-in for the channel SDK's login result (the sign-in and billing SDK is a host service, not rebuilt here). */
package com.sybevio.app.sdk.framework;

public class PoolLoginInfo {
    String userType;
    String timestamp;
    String serverSign;
    String openID;
    String username;
    String token;

    public String getUserType() {
        return userType;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getServerSign() {
        return serverSign;
    }

    public String getOpenID() {
        return openID;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }
}

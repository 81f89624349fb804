/* Stand-in for the channel SDK's PoolLoginListener (the sign-in and billing SDK is a host service, not rebuilt here). */
package com.sybevio.app.sdk.framework;

public interface PoolLoginListener {
    void onLoginSuccess(PoolLoginInfo info);

    void onLoginFailed(String msg);
}

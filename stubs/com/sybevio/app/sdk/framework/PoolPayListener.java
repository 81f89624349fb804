/* Stand-in for the channel SDK's PoolPayListener (the sign-in and billing SDK is a host service, not rebuilt here). */
package com.sybevio.app.sdk.framework;

public interface PoolPayListener {
    void onPaySuccess(String custom);

    void onPayFailed(String custom, String errorMsg);
}

/* Stand-in for the channel SDK's PoolRoleListener (the sign-in and billing SDK is a host service, not rebuilt here). */
package com.sybevio.app.sdk.framework;

public interface PoolRoleListener {
    void onRoleDataSuccess(String msg);
}

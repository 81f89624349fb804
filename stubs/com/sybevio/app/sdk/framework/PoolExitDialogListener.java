/* Stand-in for the channel SDK's PoolExitDialogListener (the sign-in and billing SDK is a host service, not rebuilt here). */
package com.sybevio.app.sdk.framework;

public interface PoolExitDialogListener {
    void onDialogResult(int code, String msg);
}

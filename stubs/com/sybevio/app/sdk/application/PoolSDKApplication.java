/* Stand-in for the channel SDK's application base (the sign-in and billing SDK is a host service, not rebuilt here). */
package com.sybevio.app.sdk.application;

import android.app.Application;

public class PoolSDKApplication extends Application {
}

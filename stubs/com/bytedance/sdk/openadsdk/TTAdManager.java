/* Stand-in for the ad SDK's TTAdManager (the real SDK is a host service, not rebuilt here). */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}

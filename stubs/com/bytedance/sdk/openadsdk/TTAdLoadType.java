/* Stand-in for the ad SDK's load types (the real SDK is a host service, not rebuilt here). */
package com.bytedance.sdk.openadsdk;

public final class TTAdLoadType {
    public static final int LOAD = 1;

    private TTAdLoadType() {
    }
}

/* Stand-in for the ad SDK's AdSlot (the real SDK is a host service, not rebuilt here): the ad request. */
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    String codeId;
    int orientation;
    int loadType;
    String mediaExtra;

    public String getCodeId() {
        return codeId;
    }

    public String getMediaExtra() {
        return mediaExtra;
    }

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public Builder setOrientation(int orientation) {
            slot.orientation = orientation;
            return this;
        }

        public Builder setAdLoadType(int loadType) {
            slot.loadType = loadType;
            return this;
        }

        public Builder setMediaExtra(String mediaExtra) {
            slot.mediaExtra = mediaExtra;
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}

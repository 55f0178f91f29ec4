package com.bytedance.sdk.openadsdk;

/** Part of the Pangle stand-in: an ad request. */
public final class AdSlot {
    public static final class Builder {
        /**
         * Arguments are dropped here; Pangle's builder keeps them.
         */
        public Builder setCodeId(String codeId) {
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot();
        }
    }
}

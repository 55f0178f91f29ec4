package com.bytedance.sdk.openadsdk;

/** Part of the Pangle stand-in: the init settings, which it keeps. */
public final class TTAdConfig {
    public final boolean personalized;

    private TTAdConfig(boolean personalized) {
        this.personalized = personalized;
    }

    public static final class Builder {
        private boolean personalized = true;

        /** Whether the ads may be personalised (the user's 个性化推荐 choice). */
        public Builder personalized(boolean personalized) {
            this.personalized = personalized;
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(personalized);
        }
    }
}

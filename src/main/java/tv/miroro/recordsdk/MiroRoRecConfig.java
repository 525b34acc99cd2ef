/*
 * Holds the record SDK's settings. Each Builder owns one config from its creation; every configX
 * call writes one field and returns the builder for chaining, and build hands back that same
 * object.
 */
package tv.miroro.recordsdk;

/**
 * Settings handed to MiroRoRecord.initialize, made by Builder. Unset values: share off, audio
 * share off, default UI on, debug off, no agent id.
 */
public final class MiroRoRecConfig {

    private String appKey;
    private String appSecret;
    private boolean shareEnabled = false;
    private boolean audioShare = false;
    /**
     * The only option that is on by default; configDefaultUI(false) turns it off.
     */
    private boolean defaultUI = true;
    private boolean debug = false;
    private String agentId = null;

    /**
     * Private, so only Builder makes instances.
     */
    private MiroRoRecConfig() {
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public boolean isShareEnabled() {
        return shareEnabled;
    }

    public boolean isAudioShare() {
        return audioShare;
    }

    public boolean isDefaultUI() {
        return defaultUI;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getAgentId() {
        return agentId;
    }

    public static class Builder {
        /**
         * build returns this very instance rather than a copy, so configX calls made on the
         * builder after build still change the config already handed out.
         */
        private final MiroRoRecConfig config = new MiroRoRecConfig();

        public Builder configAppKey(String appKey) {
            config.appKey = appKey;
            return this;
        }

        public Builder configAppSecret(String appSecret) {
            config.appSecret = appSecret;
            return this;
        }

        public Builder configEnableShare(boolean enable) {
            config.shareEnabled = enable;
            return this;
        }

        public Builder configAudioShare(boolean audioShare) {
            config.audioShare = audioShare;
            return this;
        }

        public Builder configDefaultUI(boolean defaultUI) {
            config.defaultUI = defaultUI;
            return this;
        }

        public Builder configDebug(boolean debug) {
            config.debug = debug;
            return this;
        }

        public MiroRoRecConfig build() {
            return config;
        }
    }
}

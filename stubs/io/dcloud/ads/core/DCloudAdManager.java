// Stand-in for the uni-ad SDK's io.dcloud.ads.core.DCloudAdManager, which no registry serves: a plain
// stand-in with only the members UniAdManager and UniAdPrivacyConfig use. It has no init, so
// UniAdManager's lookup logs that ads are unavailable; it never fills an ad and never pays.
package io.dcloud.ads.core;

public class DCloudAdManager {

    public static class PrivacyConfig {
    }

    /** Nothing to apply: the stand-in serves no ads. */
    public static void setPrivacyConfig(PrivacyConfig privacyConfig) {
    }
}

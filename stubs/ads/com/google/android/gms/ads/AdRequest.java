package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's ad request (ads are not rebuilt here): it carries nothing.
 */
public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

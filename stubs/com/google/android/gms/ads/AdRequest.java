package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * Stand-in for the ad SDK's AdRequest. No ad network reads it, so the extras are not kept.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

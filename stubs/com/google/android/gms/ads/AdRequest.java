package com.google.android.gms.ads;

import android.os.Bundle;

/** Stand-in for the Google Mobile Ads request and its builder; the stand-in AdView sends none. */
public class AdRequest {

    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

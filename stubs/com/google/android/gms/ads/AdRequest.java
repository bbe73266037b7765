/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the banner shows a plain
 * coloured strip once an ad is loaded, and fetches nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

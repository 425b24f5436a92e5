// Stand-in for the Google Mobile Ads SDK banner (ads can't be had here): shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}

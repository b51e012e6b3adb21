/*
 * Stand-in for Google Mobile Ads' AdView (an ad service, not rebuilt here): a View that can sit
 * in a layout and takes loadAd, but shows no ad, so it takes no height.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
    }

    /** Takes the request and shows nothing. */
    public void loadAd(AdRequest request) {
    }
}

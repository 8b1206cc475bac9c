/*
 * A WebView that passes each scroll offset change, new and old, to one optional listener. The
 * super call runs first, so the WebView's own scroll handling is kept whether or not a listener is
 * set.
 */
package com.priralio.tanshu.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports every scroll change to a listener.
 */
public class TermsWebView extends WebView {
    private OnCustomScrollChangeListener mListener;

    public TermsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The listener is null until setOnCustomScrollChangeListener is called, or after it is
        // called with null; in that case scrolling acts as in a plain WebView.
        if (mListener != null) {
            mListener.onSChanged(l, t, oldl, oldt);
        }
    }

    public void setOnCustomScrollChangeListener(OnCustomScrollChangeListener listener) {
        mListener = listener;
    }

    public interface OnCustomScrollChangeListener {
        void onSChanged(int l, int t, int oldl, int oldt);
    }
}

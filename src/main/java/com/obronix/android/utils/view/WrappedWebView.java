package com.obronix.android.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that can be declared in layouts of the app.
 */
public class WrappedWebView extends WebView {

    public WrappedWebView(Context context) {
        super(context);
    }

    public WrappedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.obronix.android.utils.view;

import android.content.Context;
import android.util.AttributeSet;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.obronix.android.R;
import com.obronix.android.utils.WidgetManager;

/**
 * A progress button in the app's regular font.
 */
public class CircularProgressButtonPlus extends CircularProgressButton {

    public CircularProgressButtonPlus(Context context) {
        super(context);
        init(context);
    }

    public CircularProgressButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        WidgetManager.setTextViewFont(context, context.getString(R.string.font_regular), this);
    }
}

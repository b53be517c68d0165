package com.obronix.android.utils.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.obronix.android.R;
import com.obronix.android.utils.WidgetManager;

/**
 * A text view in the app's regular font.
 */
public class TextViewPlus extends AppCompatTextView {

    public TextViewPlus(Context context) {
        super(context);
        init(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        WidgetManager.setTextViewFont(context, context.getString(R.string.font_regular), this);
    }
}

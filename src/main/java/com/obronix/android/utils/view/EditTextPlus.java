package com.obronix.android.utils.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.obronix.android.R;
import com.obronix.android.utils.WidgetManager;

/**
 * A edit text in the app's regular font.
 */
public class EditTextPlus extends AppCompatEditText {

    public EditTextPlus(Context context) {
        super(context);
        init(context);
    }

    public EditTextPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        WidgetManager.setTextViewFont(context, context.getString(R.string.font_regular), this);
    }
}

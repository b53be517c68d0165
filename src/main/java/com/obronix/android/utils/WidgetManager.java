package com.obronix.android.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Applies asset fonts to texts and text views. Typefaces are loaded once per asset path.
 */
public class WidgetManager {
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    private static Typeface getTypeface(Context context, String fontPath) {
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(fontPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
                typefaces.put(fontPath, typeface);
            }
            return typeface;
        }
    }

    public static SpannableString textWithFont(Context context, String text, String fontPath) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new FontSpan(getTypeface(context, fontPath)), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static void setTextViewFont(Context context, String fontPath, TextView textView) {
        textView.setTypeface(getTypeface(context, fontPath));
    }

    private static class FontSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        FontSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }
}

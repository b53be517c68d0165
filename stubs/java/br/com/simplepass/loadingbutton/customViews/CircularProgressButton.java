// Stand-in for loading-button-android's CircularProgressButton (not the library itself): a button
// that startAnimation turns into a disabled progress ring (state PROGRESS, text cleared) and
// revertAnimation turns back into the idle button with its saved text.
package br.com.simplepass.loadingbutton.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import br.com.simplepass.loadingbutton.presentation.State;

public class CircularProgressButton extends AppCompatButton {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private State state = State.IDLE;
    private CharSequence savedText;
    private float progress;

    public CircularProgressButton(Context context) {
        this(context, null);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
    }

    public void saveInitialState() {
        savedText = getText();
    }

    public State getState() {
        return state;
    }

    public void startAnimation() {
        if (state == State.PROGRESS) {
            return;
        }
        // The text shown when the progress starts is the one revertAnimation brings back.
        savedText = getText();
        progress = 0;
        state = State.PROGRESS;
        setText("");
        setEnabled(false);
    }

    public void revertAnimation() {
        if (state == State.IDLE) {
            return;
        }
        state = State.IDLE;
        setText(savedText);
        setEnabled(true);
    }

    public void setProgress(float value) {
        if (state != State.PROGRESS) {
            throw new IllegalStateException("progress is only set while the button is in PROGRESS");
        }
        progress = Math.max(0, Math.min(100, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (state != State.PROGRESS) {
            return;
        }
        // A ring in the text colour: a 3/4 arc while no progress is known, else the share done.
        float radius = Math.min(getWidth(), getHeight()) / 3f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        ringPaint.setColor(getCurrentTextColor());
        ringPaint.setStrokeWidth(Math.max(2f, radius / 5f));
        canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, -90,
                progress > 0 ? progress * 3.6f : 270, false, ringPaint);
    }
}

/*
 * Draws a show/hide label in a 48 dp strip at the right edge and toggles the password
 * transformation when a touch is released inside that strip. init reserves the strip through the
 * right padding and sets up the label paint. onDraw reads mShown to choose the label, and
 * onTouchEvent flips mShown.
 */
package com.mivovik.handmachine.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mivovik.handmachine.R;

/**
 * A password field (layouts give it inputType textPassword): tapping the "show"/"hide" label at its right edge shows or hides the text.
 */
public class PasswordToggleEditText extends AppCompatEditText {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mToggleWidth;
    private boolean mShown;

    public PasswordToggleEditText(Context context) {
        super(context);
        init();
    }

    public PasswordToggleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PasswordToggleEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTransformationMethod(PasswordTransformationMethod.getInstance());
        mToggleWidth = (int) (48 * getResources().getDisplayMetrics().density);
        // Replaces any right padding set earlier, so the text stops before the label strip.
        setPadding(getPaddingLeft(), getPaddingTop(), mToggleWidth, getPaddingBottom());
        mPaint.setTextSize(getTextSize() * 0.8f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // The label uses the hint color at 80% of the text size, both read once in init.
        mPaint.setColor(getCurrentHintTextColor());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String label = getResources().getString(mShown ? R.string.views_pwd_hide : R.string.views_pwd_show);
        // Ascent is negative, so (height − descent − ascent) / 2 puts the baseline where the text
        // is centred vertically.
        float y = (getHeight() - mPaint.descent() - mPaint.ascent()) / 2;
        // getScrollX is added because the canvas is in scrolled coordinates; without it the label
        // would scroll away with long text.
        canvas.drawText(label, getScrollX() + getWidth() - mToggleWidth / 2f, y, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event inside the strip is consumed, so presses there never move the cursor; only
        // ACTION_UP toggles.
        if (event.getX() >= getWidth() - mToggleWidth) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mShown = !mShown;
                // A null transformation shows the plain text.
                setTransformationMethod(mShown ? null : PasswordTransformationMethod.getInstance());
                // Moves the cursor back to the end after the text is shown in its new form.
                setSelection(length());
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}

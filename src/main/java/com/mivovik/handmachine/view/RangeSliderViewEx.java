/*
 * Subclasses RangeSliderView from the rsv library without adding behaviour; each constructor
 * passes straight through, so layouts can declare the slider by this class name.
 */
package com.mivovik.handmachine.view;

import android.content.Context;
import android.util.AttributeSet;

import com.github.channguyen.rsv.RangeSliderView;

/** The rsv slider; RangeSliderViewEx.OnSlideListener is the inherited RangeSliderView.OnSlideListener. */
public class RangeSliderViewEx extends RangeSliderView {

    public RangeSliderViewEx(Context context) {
        super(context);
    }

    public RangeSliderViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RangeSliderViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

/*
 * A text view that replaces its background with an opaque light-grey rounded rectangle. The 8dp
 * radius is converted to pixels for the current screen density. Only the two-argument constructor
 * is defined, which is the one layout inflation calls.
 */
package com.priralio.tanshu.view.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.blankj.utilcode.util.SizeUtils;

/**
 * TextView on a light-grey background with 8dp rounded corners.
 */
public class RoundTextView extends AppCompatTextView {

    public RoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(SizeUtils.dp2px(8));
        background.setColor(0xFFEEEEEE);
        setBackground(background);
    }
}

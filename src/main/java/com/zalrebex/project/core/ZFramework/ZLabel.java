/*
 * Shows one line of text in a framed view through a single TextView that fills the frame; text
 * that is too long is cut with an ellipsis at the end. The text starts left-aligned and vertically
 * centred, and setTextAlignment changes only the horizontal part. setFont sets the font's typeface
 * and its size.
 */
package com.zalrebex.project.core.ZFramework;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.zalrebex.project.core.gifs.CGRect;

/** A ZView showing one line of text, cut at the end when it does not fit its frame. */
public class ZLabel extends ZView {
    private final TextView textView;

    public ZLabel(Context context) {
        this(context, null);
    }

    public ZLabel(CGRect frame, Context context) {
        this(context, null);
        setFrame(frame);
    }

    public ZLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setTextColor(UIColor color) {
        textView.setTextColor(color.getColor());
    }

    public void setTextAlignment(com.zalrebex.project.core.ZFramework.TextAlignment alignment) {
        // Any alignment other than center or right, null included, leaves the text on the left.
        int horizontal = Gravity.LEFT;
        if (alignment == com.zalrebex.project.core.ZFramework.TextAlignment.center) {
            horizontal = Gravity.CENTER_HORIZONTAL;
        } else if (alignment == com.zalrebex.project.core.ZFramework.TextAlignment.right) {
            horizontal = Gravity.RIGHT;
        }
        textView.setGravity(horizontal | Gravity.CENTER_VERTICAL);
    }

    public void setFont(Font font) {
        textView.setTypeface(font.getTypeface());
        // The size is read as density-independent pixels, so a font size of 17 is drawn 34 px high
        // on a screen with density 2.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font.getSize());
    }
}

/*
 * Builds a tappable view from two children stacked in its frame: an image that fills the whole
 * button and scales to fit, and a one-line centred title drawn over it. setImage keeps the UIImage
 * and shows its resource, and a null image clears the picture. A tap runs the action addTarget
 * last stored. The title starts wrap-sized and centred, and setTitleFrame resizes it to the
 * button's current size after the frame changes.
 */
package com.zalrebex.project.core.ZFramework;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.project.core.gifs.CGRect;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** A tappable ZView with an image and a title; a tap runs the target set with addTarget. */
public class ZButton extends ZView {
    private final ImageView imageView;
    private final TextView titleLabel;
    private UIImage image;
    private Function0<Unit> target;

    public ZButton(Context context) {
        this(context, null);
    }

    public ZButton(CGRect frame, Context context) {
        this(context, null);
        setFrame(frame);
    }

    public ZButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        titleLabel = new TextView(context);
        titleLabel.setGravity(Gravity.CENTER);
        titleLabel.setMaxLines(1);
        addView(titleLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setClickable(true);
        // The listener reads target only when a tap happens, so addTarget works whether it is
        // called before or after the view is shown; with no target set, a tap does nothing.
        setOnClickListener(v -> {
            if (target != null) {
                target.invoke();
            }
        });
    }

    /** The action a tap runs; a later call replaces it. */
    public void addTarget(Function0<Unit> target) {
        this.target = target;
    }

    public UIImage getImage() {
        return image;
    }

    public void setImage(UIImage image) {
        this.image = image;
        if (image == null) {
            imageView.setImageDrawable(null);
        } else {
            imageView.setImageResource(image.getResId());
        }
    }

    public void setImage(int resId) {
        setImage(new UIImage(resId));
    }

    public void setTitle(CharSequence title) {
        titleLabel.setText(title);
    }

    /** Makes the title fill the button, after the button's frame has changed. */
    public void setTitleFrame() {
        // placeAt swaps the title's wrap-content, centred params for exact params the size of the
        // button at origin 0, 0, so the title must be placed again whenever the frame changes.
        placeAt(titleLabel, getBounds());
    }
}

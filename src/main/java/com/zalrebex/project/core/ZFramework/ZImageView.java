/*
 * Shows one image inside a framed view through a single child ImageView that fills the frame and
 * scales the picture to fit, keeping its aspect ratio. setImage stores the UIImage, which getImage
 * returns, and shows its resource; null clears the picture. The int overload wraps a resource id
 * in a new UIImage first.
 */
package com.zalrebex.project.core.ZFramework;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalrebex.project.core.gifs.CGRect;

/** A ZView showing one image, scaled to fit its frame. */
public class ZImageView extends ZView {
    private final ImageView imageView;
    private UIImage image;

    public ZImageView(Context context) {
        this(context, null);
    }

    public ZImageView(CGRect frame, Context context) {
        this(context, null);
        setFrame(frame);
    }

    public ZImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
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
}

/*
 * Draws a view's background as a rounded rectangle and can clip the view's content to the same
 * shape. The colour and radius are stored here. Each change to either one builds a new background
 * drawable and refreshes the outline, whose provider reads the current radius each time. Clipping
 * only turns outline clipping on or off, so it follows later radius changes without any extra
 * call.
 */
package com.zalrebex.project.core.ZFramework;

import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * The look of a ZView's rectangle: its background colour and corner radius, and whether the
 * content is clipped to that rounded rectangle.
 */
public final class ZLayer {
    private final View view;
    private float cornerRadius;
    private boolean masksToBounds;
    private int backgroundColor = Color.TRANSPARENT;

    ZLayer(View view) {
        this.view = view;
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // The outline always covers the view's current width and height, so it follows
                // resizes; a radius of 0 gives square corners.
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), cornerRadius);
            }
        });
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        apply();
    }

    public boolean getMasksToBounds() {
        return masksToBounds;
    }

    public void setMasksToBounds(boolean masksToBounds) {
        this.masksToBounds = masksToBounds;
        view.setClipToOutline(masksToBounds);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        apply();
    }

    private void apply() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(cornerRadius);
        view.setBackground(background);
        view.invalidateOutline();
    }
}

package com.zalrebex.project.core.ZFramework;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.zalrebex.project.core.gifs.CGPoint;
import com.zalrebex.project.core.gifs.CGRect;

/**
 * The base of the iOS-style views: a view placed by its frame (origin and size in pixels, in its
 * parent's coordinates) rather than by layout rules, with a layer for colour and rounded corners.
 * The frame is kept as the view's layout params, so a FrameLayout parent keeps it on every layout.
 * Inside an AnimationManager.animate block, frame, alpha and background colour changes are
 * animated instead of applied at once.
 */
public class ZView extends FrameLayout {
    private CGRect frame;
    private final ZLayer layer = new ZLayer(this);
    private int uiMode;

    public ZView(Context context) {
        this(context, null);
    }

    public ZView(CGRect frame, Context context) {
        this(context, null);
        setFrame(frame);
    }

    public ZView(Context context, AttributeSet attrs) {
        super(context, attrs);
        uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    /** A copy of the frame: change it and set it back to move the view. */
    public CGRect getFrame() {
        if (frame != null) {
            return frame.copy();
        }
        return new CGRect(getLeft(), getTop(), getWidth(), getHeight());
    }

    public void setFrame(CGRect newFrame) {
        CGRect from = getFrame();
        frame = newFrame.copy();
        if (!AnimationManager.INSTANCE.record(this, AnimationTarget.frame, from, frame.copy())) {
            applyFrame(frame);
        }
    }

    /** Places the view at the rectangle now, without changing the frame it keeps. */
    void applyFrame(CGRect rect) {
        placeAt(this, rect);
    }

    /** The view's own rectangle: its size at origin 0, 0. */
    public CGRect getBounds() {
        CGRect current = getFrame();
        return new CGRect(0f, 0f, current.getWidth(), current.getHeight());
    }

    public CGPoint getCenter() {
        CGRect current = getFrame();
        return new CGPoint(current.getMinX() + current.getWidth() / 2f,
                current.getMinY() + current.getHeight() / 2f);
    }

    /** Moves the view so its centre is at the point; the size stays. */
    public void setCenter(CGPoint center) {
        CGRect moved = getFrame();
        moved.getOrigin().setX(center.getX() - moved.getWidth() / 2f);
        moved.getOrigin().setY(center.getY() - moved.getHeight() / 2f);
        setFrame(moved);
    }

    public ZLayer getLayer() {
        return layer;
    }

    public View getSuperview() {
        ViewParent parent = getParent();
        return parent instanceof View ? (View) parent : null;
    }

    /** A hidden view keeps its place and frame but is not drawn. */
    public boolean isHidden() {
        return getVisibility() != View.VISIBLE;
    }

    public boolean getHidden() {
        return isHidden();
    }

    public void setHidden(boolean hidden) {
        setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    public void setClipsToBounds(boolean clipsToBounds) {
        layer.setMasksToBounds(clipsToBounds);
    }

    public void setBackgroundColor(UIColor color) {
        int to = color.getColor();
        if (!AnimationManager.INSTANCE.record(this, AnimationTarget.backgroundColor, layer.getBackgroundColor(), to)) {
            layer.setBackgroundColor(to);
        }
    }

    @Override
    public void setAlpha(float alpha) {
        if (!AnimationManager.INSTANCE.record(this, AnimationTarget.alpha, getAlpha(), alpha)) {
            super.setAlpha(alpha);
        }
    }

    /** Sets the alpha now, also inside an animation block. */
    void applyAlpha(float alpha) {
        super.setAlpha(alpha);
    }

    /** The int tag set with setTag, or null when the tag is not an int. */
    public Integer getTagInt() {
        Object tag = getTag();
        return tag instanceof Integer ? (Integer) tag : null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutSubviews();
    }

    /** Called after each layout of this view: subclasses place their subviews here. */
    protected void layoutSubviews() {
    }

    /** Called when the app switches between light and dark appearance. */
    protected void onAppAppearanceModeChange() {
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int mode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (mode != uiMode) {
            uiMode = mode;
            onAppAppearanceModeChange();
        }
    }

    /**
     * Gives the view layout params that hold the rectangle and, when it is already in a parent,
     * lays it out there at once.
     */
    public static void placeAt(View view, CGRect rect) {
        Rect r = rect.toRect();
        int width = Math.max(0, r.width());
        int height = Math.max(0, r.height());
        ViewGroup.LayoutParams current = view.getLayoutParams();
        if (current == null || current instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) current;
            if (params == null || params.width != width || params.height != height
                    || params.leftMargin != r.left || params.topMargin != r.top
                    || params.gravity != (Gravity.TOP | Gravity.LEFT)) {
                params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
                params.leftMargin = r.left;
                params.topMargin = r.top;
                view.setLayoutParams(params);
            }
        }
        if (view.getParent() != null) {
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            view.layout(r.left, r.top, r.left + width, r.top + height);
        }
    }
}

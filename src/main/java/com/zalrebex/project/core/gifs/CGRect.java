package com.zalrebex.project.core.gifs;

import android.graphics.Rect;

/**
 * A rectangle in pixels given by its origin (top-left corner) and its size, as the ZFramework views
 * take their frames. It can also be read and written by its edges, in whole pixels: setting an edge
 * moves that edge only, as with android.graphics.Rect.
 */
public final class CGRect {
    private final CGPoint origin;
    private final CGSize size;

    public CGRect() {
        this(0f, 0f, 0f, 0f);
    }

    public CGRect(float x, float y, float width, float height) {
        origin = new CGPoint(x, y);
        size = new CGSize(width, height);
    }

    /** The origin itself: changing it moves this rectangle. */
    public CGPoint getOrigin() {
        return origin;
    }

    /** The size itself: changing it resizes this rectangle. */
    public CGSize getSize() {
        return size;
    }

    public float getWidth() {
        return size.getWidth();
    }

    public float getHeight() {
        return size.getHeight();
    }

    public float getMinX() {
        return origin.getX();
    }

    public float getMinY() {
        return origin.getY();
    }

    public float getMaxX() {
        return origin.getX() + size.getWidth();
    }

    public float getMaxY() {
        return origin.getY() + size.getHeight();
    }

    public int getLeft() {
        return Math.round(getMinX());
    }

    public void setLeft(int left) {
        float right = getMaxX();
        origin.setX(left);
        size.setWidth(right - left);
    }

    public int getTop() {
        return Math.round(getMinY());
    }

    public void setTop(int top) {
        float bottom = getMaxY();
        origin.setY(top);
        size.setHeight(bottom - top);
    }

    public int getRight() {
        return Math.round(getMaxX());
    }

    public void setRight(int right) {
        size.setWidth(right - origin.getX());
    }

    public int getBottom() {
        return Math.round(getMaxY());
    }

    public void setBottom(int bottom) {
        size.setHeight(bottom - origin.getY());
    }

    /** A new rectangle with the same origin and size. */
    public CGRect copy() {
        return new CGRect(origin.getX(), origin.getY(), size.getWidth(), size.getHeight());
    }

    /** The rectangle in whole pixels, as Android lays views out. */
    public Rect toRect() {
        return new Rect(getLeft(), getTop(), getRight(), getBottom());
    }
}

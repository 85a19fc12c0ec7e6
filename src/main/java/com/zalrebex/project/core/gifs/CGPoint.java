package com.zalrebex.project.core.gifs;

/**
 * A point in pixels: x to the right, y down. Mutable, like the origin of the CGRect that holds it.
 */
public final class CGPoint {
    private float x;
    private float y;

    public CGPoint() {
    }

    public CGPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setY(int y) {
        this.y = y;
    }
}

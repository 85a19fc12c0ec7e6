package com.zalrebex.project.core.gifs;

/**
 * A width and a height in pixels. Mutable, like the size of the CGRect that holds it.
 */
public final class CGSize {
    private float width;
    private float height;

    public CGSize() {
    }

    public CGSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}

/*
 * Placement options for an image: one of four edges, full centring, or centring along one axis.
 */
package com.zalrebex.project.core.ZFramework;

public enum ImageGravity {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT,
    CENTER,
    CENTER_HORIZONTAL,
    CENTER_VERTICAL
}

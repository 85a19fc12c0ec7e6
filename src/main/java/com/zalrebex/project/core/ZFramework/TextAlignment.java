/*
 * Horizontal text alignment choices: left, center or right.
 */
package com.zalrebex.project.core.ZFramework;

public enum TextAlignment {
    left,
    center,
    right
}

/*
 * Keys for attributes on styled text: foreground color and font.
 */
package com.zalrebex.project.core.ZFramework;

public enum ZAttributedStringKey {
    foregroundColor,
    font
}

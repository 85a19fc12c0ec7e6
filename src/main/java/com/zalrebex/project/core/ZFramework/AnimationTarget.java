/*
 * Names the view properties an animation can drive: none, frame, alpha or background color.
 */
package com.zalrebex.project.core.ZFramework;

public enum AnimationTarget {
    none,
    frame,
    alpha,
    backgroundColor
}

/*
 * Physical device orientations: face up, face down and four upright or sideways rotations.
 */
package com.zalrebex.project.core.ZFramework;

public enum UIDeviceOrientation {
    faceUp,
    faceDown,
    portrait,
    portraitUpsideDown,
    landscapeRight,
    landscapeLeft
}

/*
 * Gesture recognizer phases from possible through failed, each declared with an integer from 0 to
 * 5.
 */
package com.zalrebex.project.core.ZFramework;

public enum ZGestureRecognizerState {
    possible(0),
    began(1),
    changed(2),
    ended(3),
    cancelled(4),
    failed(5);

    ZGestureRecognizerState(int value) {
    }
}

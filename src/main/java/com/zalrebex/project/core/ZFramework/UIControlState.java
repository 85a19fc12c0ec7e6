/*
 * Control states, each paired with an integer code (0, 1 or 2) that getX returns.
 */
package com.zalrebex.project.core.ZFramework;

public enum UIControlState {
    none(0),
    normal(1),
    selected(2);

    private final int x;
    
    private UIControlState(int x) {
        this.x = x;
    }

    public final int getX() {
        return x;
    }
}

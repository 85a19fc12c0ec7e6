/*
 * Content modes for a view; center is the only one defined.
 */
package com.zalrebex.project.core.ZFramework;

public enum UIViewContentMode {
    center
}

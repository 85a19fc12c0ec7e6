/*
 * Three display states a round progress view can be in: none, loading or progress.
 */
package com.zalrebex.project.core.UI.Custom;

public enum RoundProgressViewState {
    none,
    loading,
    progress
}

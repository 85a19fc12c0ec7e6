/*
 * Mutable holder of icon resources, texts and a top-container flag, defaulting to -1, empty
 * strings and false.
 */
package com.zalrebex.project.dial.model

class EarnedModel(
    var iconRes: Int = -1,
    var title: String="",
    var points: String="",
    var pointsDate: String="",
    var topTitle: String="",
    var topIconRes: Int = -1,
    var hasTopContainer: Boolean = false
)

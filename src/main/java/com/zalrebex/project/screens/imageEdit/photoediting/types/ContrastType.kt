package com.zalrebex.project.screens.imageEdit.photoediting.types

/** The adjustments of the photo editor's contrast bar. */
enum class ContrastType {
    BRIGHTNESS, EXPOSE, SATURATION, SHADOW, TINT, TEMPERATURE, HIGHLIGHTS
}

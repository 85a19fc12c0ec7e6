package com.zalrebex.project.screens

/** Hears which button (ImageTextView) of a sheet was tapped. */
interface ImageTextViewDelegate {
    fun onImageTextViewTap(tag: ImageTextView.ButtonsType)
}

package com.zalrebex.project.screens.imageEdit.photoediting.adapters

import com.zalrebex.project.screens.imageEdit.photoediting.types.ContrastType

/** Told which adjustment of the contrast bar the user chose. */
interface OnItemSelected {
    fun onContrastSelected(name: String, type: ContrastType)
}

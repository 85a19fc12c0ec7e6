package com.zalrebex.project.screens.imageEdit.photoediting.adapters

import com.zalrebex.project.screens.imageEdit.photoediting.models.ColorPickerPanelModel

/** Told which colour the user picked. */
interface ColorPickerPanelAdapterDelegate {
    fun onItemClick(model: ColorPickerPanelModel)
}

package com.zalrebex.project.screens.imageEdit.photoediting.models

/** A colour of the editor's colour picker and whether it is the chosen one. */
class ColorPickerPanelModel(val color: Int) {
    var isSelected = false
}

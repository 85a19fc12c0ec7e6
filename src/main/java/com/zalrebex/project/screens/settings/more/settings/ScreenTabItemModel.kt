/*
 * Holds one settings row's text, description, icon id, visibility values and type. changeColor
 * starts false until ScreenTabAdapter.updateItem sets it.
 */
package com.zalrebex.project.screens.settings.more.settings

class ScreenTabItemModel(text: String, textDesc: String, var resId: Int, var descVisiblity: Int, var lineVisiblity: Int, var type: ScreenTabMoreItemType = ScreenTabMoreItemType.SETTINGS_ITEM_TYPE) {
    var changeColor: Boolean = false
    var text: String? = text
    var textDesc: String? = textDesc
}

package com.zalrebex.project.mediabrowser

/** Where a delete was asked for: a message's menu, the image browser, or the selection toolbar. */
enum class ShowDeleteDialogEnum {
    NONE,
    IS_FROM_IMAGE_BROWSER,
    IS_CALLED_FROM_EXTENDED_BAR_DELETE_CLICK
}

package com.zalrebex.project.utils

/** What a list dialog of AlertDialogUtils.showDialogList offers, and who hears the choice. */
object AlertObject {

    /** Which list a dialog shows. */
    enum class FOR_WHICH_DIALOG_ENUM {
        /** Sign-out: delete the history or keep it. */
        DELETE_USER_HISTORE
    }

    interface DialogListItemClickDelegate {
        /** The text of the tapped row. */
        fun dialogItemClick(itemStr: String)

        /** The rows chosen in a multiple-choice list. */
        fun choosedSelections(strList: List<String>)
    }
}

package com.zalrebex.project.screens.recent

import com.zalrebex.project.core.model.recent.ZangiRecentGroup

/** The screen that ScreenTabRecent.UpdateAllRecentGroup loads the call history for. */
interface UpdateAllRecentGroupDelegate {
    fun progressVisible(show: Boolean)
    fun progressGone()
    fun baseScreenIsDestroyed(): Boolean
    fun fragmentIsDetached(): Boolean

    /** The rows of allLst that match key (a number, name or e-mail address). */
    fun smailListInUpdateAllRecent(allLst: List<ZangiRecentGroup>, key: String?, isCancelled: Boolean): List<ZangiRecentGroup>

    /** Shows the loaded rows (result) for key. */
    fun logicOnPostExecute(result: List<ZangiRecentGroup>, key: String?)
}

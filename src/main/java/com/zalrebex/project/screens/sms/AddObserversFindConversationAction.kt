/*
 * Finds the row whose conversation has the given JID in the SMS screen's adapter and hands a
 * change notice for that row to mainThread, so only that row is rebound.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.core.enums.ObjTypesEnum
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.core.utils.mainThread
import java.util.concurrent.CopyOnWriteArrayList

internal class AddObserversFindConversationAction(
    private val screen: ScreenTabSMS,
    private val conversationJid: String?,
) : () -> Unit {
    override fun invoke() {
        // With no adapter or an empty item list there is nothing to match, so nothing is notified.
        if (screen.mAdapter == null || screen.mAdapter!!.items == null || screen.mAdapter!!.items.isEmpty()) {
            return
        }

        // Scans a copy, so indices stay fixed even if the adapter's list changes during the loop.
        val currentList = CopyOnWriteArrayList(screen.mAdapter!!.items)
        val count = currentList.size
        for (i in 0 until count) {
            if (i < currentList.size) {
                val obj = currentList[i]
                val objectType = obj as ObjectType
                if (objectType.type == ObjTypesEnum.CHAT_CONTACTS) {
                    val c = objectType as Conversation
                    if (c.conversationJid == conversationJid) {
                        mainThread(AddObserversNotifyItemChangedAction(screen, i))
                        // Stops at the first match, so a later row with the same JID is never
                        // notified.
                        return
                    }
                }
            }
        }
    }

}

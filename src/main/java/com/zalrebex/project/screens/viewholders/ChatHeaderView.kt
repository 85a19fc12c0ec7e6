package com.zalrebex.project.screens.viewholders

import android.view.View
import com.zalrebex.project.core.enums.ObjTypesEnum
import com.zalrebex.project.core.utils.ObjectType

/** The header item of the chats list, with what its "all chats" and "group chats" switches do. */
class ChatHeaderView(private val allChatsListener: View.OnClickListener, private val groupChatsListener: View.OnClickListener) : ObjectType {
    override fun getType(): ObjTypesEnum = ObjTypesEnum.LIST_HEADER

    fun getAllChatsListener(): View.OnClickListener = allChatsListener

    fun getGroupChatsListener(): View.OnClickListener = groupChatsListener
}

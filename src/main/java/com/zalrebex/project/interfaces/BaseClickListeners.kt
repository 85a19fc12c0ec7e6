package com.zalrebex.project.interfaces

import android.view.View
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.items.ILoadingView

/** What a list row's tap, long press and invite button tell the screen (position: the row's index). */
interface BaseClickListeners {
    fun OnClickListener(view: View, position: Int)
    fun OnLongClickListener(view: View, position: Int)
    fun inviteOnClick(zangiContact: Contact, zangiMessage: ILoadingView)
}

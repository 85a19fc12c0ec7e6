package com.zalrebex.project.interfaces

import android.view.View
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.items.ILoadingView

/** Taps and long presses on a list's rows, by position, and the invite button of a contact's row. */
interface BaseClickListeners {
    fun OnClickListener(view: View, position: Int)

    fun OnLongClickListener(view: View, position: Int)

    fun inviteOnClick(zangiContact: Contact, zangiMessage: ILoadingView) {}
}

package com.zalrebex.project.addcontact

import android.view.View

/** What the add-contact numbers list asks of its screen. */
interface DelegateOnClick {
    /** The number field is ready for typing. */
    fun openKeyPad(view: View)

    /** The row at position had its label or its delete button (view) tapped. */
    fun onClick(position: Int, view: View)
}

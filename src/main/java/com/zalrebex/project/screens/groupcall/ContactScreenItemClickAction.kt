/*
 * When run with an Activity, it shows a dialog listing the contact's numbers and acts on the one
 * tapped. A number already in the call only produces an info message; any other number goes to the
 * view model's contact click handler with the item and its position. The dialog closes on an
 * outside touch, is 310 dp wide and is recorded as the current dialog.
 */
package com.zalrebex.project.screens.groupcall

import android.app.Activity
import android.view.ViewGroup
import com.zalrebex.project.adapter.AledtDialogAdapter
import com.zalrebex.project.core.model.contact.ContactWrapper
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProjectUtils
import resources.StringRes

internal class ContactScreenItemClickAction(

    private val item: ContactWrapper,
    private val model: ConferenceCallViewModel,
    private val position: Int

) : Function1<Activity, Unit> {

    override fun invoke(it: Activity) {

        val adapter = AledtDialogAdapter(
            it,
            item.contactObj,
            AledtDialogAdapter.LOAD_TYPE.ZANGI_CONTACTS
        )
        val builder = AlertDialogUtils.getAlertDialog(it)

        builder.setTitle(StringRes.choose_number)
        builder.setAdapter(
            adapter
        ) { _, which ->

            val number = adapter.items[which]
            val numberFullNumber: String?
            val fullNumber = number.fullNumber

            // The number prefers fullNumber, then number, then an empty string; e.g. a null
            // fullNumber with number "123" gives "123".
            if (fullNumber.isNullOrEmpty().not()) {
                numberFullNumber = number.fullNumber
            } else {
                val nameNumber = number.number
                numberFullNumber = if (nameNumber.isNullOrEmpty().not()) {
                    number.number
                } else {
                    ""
                }
            }


            if (model.checkNumberIsInCall(numberFullNumber!!).not()) {
                model.contactClickFunctional(
                    item,
                    position,
                    numberFullNumber
                )
            } else {
                model.showInfoMessageInContactScreenItemClick(numberFullNumber)
            }
        }

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        // The width is set only after show, and only when the dialog has a window.
        val window = dialog.window
        if (window != null) {
            window.setLayout(ProjectUtils.dpToPx(310), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        AlertDialogUtils.setCurrentDialog(dialog)
    }


}

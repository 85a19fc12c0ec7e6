/*
 * Builds the add-contact form in code and keeps two parallel lists: items for the adapter's rows
 * and labels for each row's label type. The two lists must stay the same length and order, because
 * save pairs them by index. Adding a row appends to both with the mobile label. Deleting removes
 * the label and asks the adapter to remove the row. Picking a label updates both. save checks the
 * input, then on a background thread writes the contact to the phone and the app's store and sends
 * its numbers to the server check. On the main thread it then announces the change, runs completed
 * once and closes the activity.
 */
package com.zalrebex.project.addcontact

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.Requests.CheckNumbersRequest
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.managers.ContactsNativeManager
import com.zalrebex.project.core.managers.ContactsNativeManager.LabelType
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.utils.AddContactNumbersItem
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.asyncThread
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.settings.more.settings.AddContactNumbersAdapter
import com.zalrebex.project.utils.CheckNumbersManager
import res.StringRes
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * The add-contact screen: a name and numbers (the NUMBER argument first), each with its label.
 * Save adds the contact to the phone's contacts and the app's, has the server check which numbers
 * are the app's users, and runs completed.
 */
class AddContact : BaseScreen(), DelegateOnClick {
    private val items = ArrayList<AddContactNumbersItem>()
    private val labels = ArrayList<LabelType>()
    var adapter: AddContactNumbersAdapter? = null
    var nameEditText: EditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // The number passed under NUMBER becomes the first row. With no argument the first row
        // starts empty, so the form always opens with one number row.
        addNumber(arguments?.getString(NUMBER) ?: "")
        adapter = AddContactNumbersAdapter(items, false).also { it.delegate = WeakReference(this) }
        nameEditText = EditText(context).apply { hint = getString(StringRes.add_contact_name); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
            addView(nameEditText)
            addView(RecyclerView(context).apply { layoutManager = LinearLayoutManager(context); adapter = this@AddContact.adapter },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(240)))
            addView(Button(context).apply {
                setText(StringRes.add_contact_add_number)
                // The new row is appended last, which is why the insert is reported at items.size
                // - 1.
                setOnClickListener { addNumber(""); adapter?.notifyItemInserted(items.size - 1) }
            })
            addView(Button(context).apply { setText(StringRes.save); setOnClickListener { save() } })
        }
    }

    private fun addNumber(number: String) {
        labels.add(LabelType.MOBILE)
        items.add(AddContactNumbersItem(number, LabelType.getLocalizationStringByType(LabelType.MOBILE)))
    }

    override fun openKeyPad(view: View) {
        showKeyPad(view)
    }

    /** Delete removes the row; the label offers the labels to choose from. */
    override fun onClick(position: Int, view: View) {
        // The view's type decides the action: a Button means delete, any other view opens the
        // label picker. labels is trimmed here so that it stays index-aligned with the adapter's
        // rows.
        if (view is Button) {
            labels.removeAt(position)
            adapter?.removeItem(position)
            return
        }
        // The dialog lists every LabelType in declaration order, so the tapped index maps straight
        // back through types[which].
        val types = LabelType.values()
        AlertDialog.Builder(requireContext()).setItems(types.map { LabelType.getLocalizationStringByType(it) }.toTypedArray()) { _, which ->
            labels[position] = types[which]
            adapter?.setLabelText(position, types[which])
        }.show()
    }

    private fun save() {
        val name = nameEditText?.text.toString().trim()
        // Indices are taken before blank rows are dropped, so each number keeps its own label. For
        // example, rows "" and "555 12" with labels MOBILE and HOME give [("555 12", HOME)].
        val numbers = items.indices.filter { items[it].number.isNotBlank() }.map { items[it].number.trim() to labels[it] }
        // An empty name, or no non-blank number, shows the message and saves nothing.
        if (name.isEmpty() || numbers.isEmpty()) return showInfoMessage(StringRes.add_contact_name_and_number)
        asyncThread {
            val contact = Contact().apply {
                // The phone's contact id is used when the native add returns one. Otherwise a
                // random UUID becomes the identifier.
                identifire = ContactsNativeManager.addContact(name, numbers) ?: UUID.randomUUID().toString()
                this.name = name
                // The first kept number, in row order, becomes the contact's displayed number.
                displayNumber = numbers[0].first
                // fullNumber holds ContactNumberDao.digits of the typed number, and that form is
                // what the server check below receives.
                numbers.forEach { (number, _) -> addContactNumberObject(ContactNumber().apply { this.number = number; fullNumber = ContactNumberDao.digits(number) }) }
            }
            ContactNumberDao.addContact(contact)
            // When the response yields an array, the numbers' profiles are updated before the UI
            // hears of the change.
            CheckNumbersRequest(contact.contactNumbers.map { it.fullNumber }, ArrayList()).sendRequestAsync { response, _, _ ->
                CheckNumbersManager.getResponsesArray(response)?.let {
                    CheckNumbersManager.updateContactNumbersProfiles(CheckNumbersManager.getCheckNumbersObjectResponsesArray(it))
                }
                // The UI steps run in the callback whether or not a response array came back.
                mainThread {
                    NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, Intent())
                    completed?.invoke()
                    // completed is cleared after it runs, so one assignment fires at most once.
                    completed = null
                    activity?.finish()
                }
            }
        }
    }

    companion object {
        const val NUMBER = "com.zalrebex.dial.ADD_CONTACT_NUMBER"

        /** Runs once a contact is saved here (or deleted on its info screen). */
        var completed: (() -> Unit)? = null
    }
}

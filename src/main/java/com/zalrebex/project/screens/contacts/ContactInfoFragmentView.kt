/*
 * Builds the contact screen in code in onCreateView, then calls load, which picks the number to
 * show (conversationJid) and finds or makes its Conversation. It then hands off to
 * contactListChanged. That method redraws the name, status, number list and row titles from
 * zangiContact, conversation, numbers and states, and it runs again after anything that changes
 * them. Work that reaches storage or the server runs in asyncThread and comes back through
 * mainThread, often by calling small action objects with (). Presence is polled only while the
 * screen is resumed. The block row's current title is the screen's record of whether the number is
 * blocked.
 */
package com.zalrebex.project.screens.contacts

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.provider.ContactsContract
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.UserLastActivity.LastActivity
import com.zalrebex.project.core.UserLastActivity.LastActivityState
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.hide
import com.zalrebex.project.core.managers.StealthManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.BlockContactServiceImpl
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.show
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.asyncThread
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.items.ConversationListItem
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ui.ZangiNumberDialogUI
import com.zalrebex.project.utils.ZReportContactManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import res.ColorRes
import res.DrawableRes
import res.StringRes
import kotlin.jvm.internal.Ref
import java.io.IOException

/**
 * A contact's info (ContactInfoActivity): name, numbers with their online status, call, video and
 * chat buttons, and the rows of the chat's stealth mode, to hide the chat, block, report and delete
 * the contact, and to save the contact's app ID number. It shows ContactsManagerHelper's contact, else the number of the
 * chat or call history row it was opened from.
 */
class ContactInfoFragmentView : BaseScreen() {
    /**
     * Null when the screen was opened from a bare number; contactListChanged swaps it for the
     * stored copy when one exists.
     */
    var zangiContact: Contact? = null
    /**
     * The number chosen in load; it is the key for storage lookups, blocking, stealth mode, calls
     * and the chat.
     */
    var conversationJid: String? = null
    /**
     * After load this is the stored chat for conversationJid, or a new one carrying that jid.
     */
    private var conversation: Conversation? = null
    /**
     * The contact's numbers, or the chat's single contact number when there is no contact or its
     * list is empty; the presence poll and the status line read it.
     */
    private var numbers: List<ContactNumber> = emptyList()
    /**
     * The last presence per full number, filled only by the poll; until the first answer it is
     * empty and the status line falls back to the number.
     */
    private val states = HashMap<String, LastActivityState>()

    val TEXT_SIZE_CALL_BUTTON = 12f
    var colorStateList: ColorStateList? = null
    var nameView: TextView? = null
    var contactStatus: TextView? = null
    var infoNumberAdapter: ArrayAdapter<String>? = null
    var stealthLayout: ContactInfoItem? = null
    var makeChatVisibleLayout: ContactInfoItem? = null
    var blockContactLayout: ContactInfoItem? = null
    var deleteContactLayout: ContactInfoItem? = null
    var enterIdNumberView: EnterIdNumberView? = null
    /**
     * The poll now running; replacing or clearing it stops the old one, because each run checks
     * that it is still this value.
     */
    private var presencePoll: Runnable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // The first matching state wins, so enabled views get the call-button colour and disabled
        // ones gray.
        colorStateList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf(-android.R.attr.state_enabled)),
            intArrayOf(context.getColor(ColorRes.contact_info_call_button_color), context.getColor(ColorRes.color_gray)))
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(getDp(16), getDp(16), getDp(16), getDp(16)) }
        nameView = TextView(context).apply { textSize = 20f; gravity = Gravity.CENTER }
        contactStatus = TextView(context).apply { gravity = Gravity.CENTER }
        root.addView(nameView)
        root.addView(contactStatus)
        val buttons = LinearLayout(context)
        val callButton = Button(context).apply { setOnClickListener { call(false) } }
        val videoButton = Button(context).apply { setOnClickListener { call(true) } }
        val chatButton = Button(context).apply { setOnClickListener { CreateChatAction(this@ContactInfoFragmentView)() } }
        for (button in listOf(callButton, videoButton, chatButton)) buttons.addView(button, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        CreateCallButtonAction(callButton, DrawableRes.ic_audio_call_info_icon, StringRes.contact_info_call, this)()
        CreateCallButtonAction(videoButton, DrawableRes.ic_video_call_info_icon, StringRes.contact_info_video, this)()
        CreateCallButtonTextAction(chatButton, DrawableRes.menu_chat, this, context.getString(StringRes.contact_info_chat))()
        root.addView(buttons)
        infoNumberAdapter = ArrayAdapter(context, android.R.layout.simple_list_item_1)
        // Fixed at 120dp inside the column, so a long number list scrolls within it.
        root.addView(ListView(context).apply { adapter = infoNumberAdapter }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(120)))
        enterIdNumberView = EnterIdNumberView(context).apply {
            numberEditText.setOnClickListener { showNumberDialog() }
            saveTextView.setOnClickListener { showNumberDialog() }
        }
        root.addView(enterIdNumberView)
        stealthLayout = row(root, StringRes.stealth_mode_off) { ConversationManager.openStealthMode(conversation, activity) }
        makeChatVisibleLayout = row(root, StringRes.hide_conversation) { chatVisibilityClick() }
        blockContactLayout = row(root, StringRes.block_contact) { blockClick() }
        // The report row keeps no reference because its title never changes; when the dialog calls
        // back, the number is also blocked off the main thread.
        row(root, StringRes.contact_info_report) {
            ZReportContactManager.showReportDialog(activity, nameView?.text.toString(), true, conversationJid) { asyncThread { block() } }
        }
        deleteContactLayout = row(root, StringRes.contact_info_delete) { deleteClick() }
        // Runs last because contactListChanged writes into the views built above.
        load()
        return root
    }

    /**
     * Adds one tappable row to the column, with its title set, and returns it.
     */
    private fun row(root: LinearLayout, title: Int, click: () -> Unit): ContactInfoItem =
        ContactInfoItem(root.context).also {
            it.setText(title)
            it.setOnClickListener { click() }
            root.addView(it)
        }

    /** The contact (or number) to show, its chat and the blocked state the server knows. */
    private fun load() {
        // Only when opened from recents is the recent group's number considered below.
        val fromRecents = ContactsManagerHelper.isRecentInfo
        zangiContact = ContactsManagerHelper.zangiCurrentContact
        // Candidates are tried in order: the contact's first app-user number, then the recent
        // group's display number, then the open chat's jid, then the contact's first number. For
        // example, a contact with numbers A (not isZangi) and B (isZangi) shows B.
        val number = zangiContact?.contactNumbers?.firstOrNull { it.isZangi }?.fullNumber
            ?: (if (fromRecents) ContactsManagerHelper.zangiRecentGroup?.getDisplayNumber() else null)
            ?: ContactsManagerHelper.currentConversation?.conversationJid
            ?: zangiContact?.contactNumbers?.firstOrNull()?.fullNumber
        conversationJid = number
        // When no chat is stored, a new Conversation with the jid stands in, so the rows and
        // stealth mode still have a chat to act on.
        conversation = StorageService.getConversationItemByChat(conversationJid) ?: Conversation().apply { conversationJid = this@ContactInfoFragmentView.conversationJid }
        if (conversation?.contactNumber == null) {
            // Without a stored number, one is made whose number and fullNumber are both the jid,
            // so the list and status have an entry.
            conversation?.contactNumber = StorageService.getContactNumber(conversationJid) ?: ContactNumber().apply { this.number = conversationJid; fullNumber = conversationJid }
        }
        contactListChanged(zangiContact?.identifire)
        asyncThread {
            // The block check runs only after the blocked list was refreshed successfully; only a
            // blocked number changes the row, to unblock, on the main thread.
            if (BlockContactServiceImpl.refreshBlockedNumbers() && BlockContactServiceImpl.isBlocked(conversationJid, ZangiEngineUtils.getZipCode())) {
                mainThread(ShowUnblockContactTitle(this))
            }
        }
    }

    /** Shows the contact again, read from storage by its identifire (or the number alone without one). */
    fun contactListChanged(identifire: String?) {
        // An unknown identifire keeps the current zangiContact.
        identifire?.let { StorageService.getContactByIdentifire(it) }?.let { zangiContact = it }
        numbers = zangiContact?.contactNumbers?.takeIf { it.isNotEmpty() } ?: listOfNotNull(conversation?.contactNumber)
        // Falls back to the chat's display name, then to the raw jid.
        nameView?.text = zangiContact?.getDisplayName() ?: conversation?.let { ConversationListItem.displayName(it) } ?: conversationJid
        // An unknown presence gives "" and then the first number shows instead. For example, with
        // states empty the status shows that number, or the jid when numbers is empty.
        contactStatus?.text = getStatus(numbers.firstOrNull() ?: ContactNumber()).ifEmpty { numbers.firstOrNull()?.number ?: conversationJid }
        setAdapterNumbers(numbers)
        // Only a saved contact can be deleted.
        deleteContactLayout?.visibility = if (zangiContact != null) View.VISIBLE else View.GONE
        // The stealth row's title reflects StealthManager's state for this jid.
        stealthLayout?.setNewTitle(getString(if (StealthManager.isStealthModeOn(conversationJid)) StringRes.stealth_mode_on else StringRes.stealth_mode_off))
        // visibilityStatus 0 means the chat is visible, so the row offers hiding; any other value
        // offers un-hiding.
        makeChatVisibleLayout?.setNewTitle(getString(if (conversation?.visibilityStatus == 0) StringRes.hide_conversation else StringRes.un_hide_conversation))
        makeContactNumberInternal()
    }

    fun setAdapterNumbers(list: List<ContactNumber>) {
        infoNumberAdapter?.clear()
        // Each line is the number (or the email when there is none), then the online status if
        // set, joined by two spaces.
        infoNumberAdapter?.addAll(list.map { listOfNotNull(it.number ?: it.email, it.onlineStatus).joinToString("  ") })
    }

    /** The save-ID-number entry shows while none of the contact's numbers is an app user's. */
    fun makeContactNumberInternal() {
        // Needs both a saved contact and no isZangi number; otherwise the entry stays gone.
        enterIdNumberView?.visibility = if (zangiContact != null && numbers.none { it.isZangi }) View.VISIBLE else View.GONE
    }

    fun hideEnterInternalNumberView() {
        enterIdNumberView?.hide()
    }

    /**
     * A number matches an activity when its fullNumber equals the activity's id.
     */
    fun containsNumber(list: List<ContactNumber>, activity: LastActivity): Boolean = list.any { it.fullNumber == activity.id }

    /**
     * Only online and offline give text; any other or missing state gives "", which callers
     * replace.
     */
    fun getStatus(number: ContactNumber): String = when (states[number.fullNumber]) {
        LastActivityState.online -> getString(StringRes.contact_info_online)
        LastActivityState.offline -> getString(StringRes.contact_info_offline)
        else -> ""
    }

    /**
     * The block row's text is read back by blockClick to decide between blocking and unblocking.
     */
    fun getTitleText(layout: ContactInfoItem): String = layout.text.toString()

    fun setTitleText(layout: ContactInfoItem, title: Int) = layout.setText(title)

    /** The stealth mode's state is the chat's; the rows follow the chat as stored. */
    fun updateStealtLayoutState() {
        // Keeps the current conversation when storage has none for the jid.
        conversation = StorageService.getConversationItemByChat(conversationJid) ?: conversation
        contactListChanged(zangiContact?.identifire)
    }

    override fun onResume() {
        super.onResume()
        // The chat's stealth-mode dialog may have changed it.
        StealthLayoutUpdate(this)()
        // Presence: asked again every few seconds while the screen shows, so the status follows the contact.
        presencePoll = object : Runnable {
            override fun run() {
                // The list is captured per run, so OnlineStatusUpdate gets exactly the numbers
                // that were asked about.
                val list = numbers.filter { it.fullNumber != null }
                asyncThread {
                    // A network failure yields null: this round updates nothing, but the poll goes
                    // on.
                    val activities = try {
                        ZangiHTTPServices.getInstance().getUsersStatus(list.map { it.fullNumber!! }, false).body
                    } catch (e: IOException) {
                        null
                    }
                    mainThread {
                        // A poll that was replaced in onResume or cleared in onPause drops its
                        // answer here. For example, after pause and resume, the old runnable's
                        // late answer is ignored and it does not reschedule.
                        if (activities != null && presencePoll === this) {
                            // Activities without an id are skipped; each other one overwrites that
                            // number's last state.
                            activities.forEach { a -> a.id?.let { states[it] = a.status } }
                            OnlineStatusUpdate(ArrayList(activities), this@ContactInfoFragmentView, list)()
                        }
                        // The next round is posted PRESENCE_MS (3000 ms) after this answer
                        // arrives, so rounds are 3 s plus the request time apart. Without a view,
                        // nothing is posted and the poll ends.
                        if (presencePoll === this) view?.postDelayed(this, PRESENCE_MS)
                    }
                }
            }
        }.also { it.run() }
    }

    override fun onPause() {
        // A request already in flight still finishes, but the check above drops its answer.
        presencePoll = null
        super.onPause()
    }

    /** Asks for the microphone (and the camera for video) first, as the app's other calls do; calls once allowed. */
    private fun call(video: Boolean) {
        // When hasPermission returns false, the call waits; the callback calls again only if
        // permission is granted. Video passes 1009, audio 1001.
        if (!ZangiPermissionUtils.hasPermission(activity, if (video) 1009 else 1001, true) { _, granted -> if (granted) call(video) }) return
        // The video flag is set on CallHelper before makeCall dials the chat's number.
        CallHelper.callVideo(video)
        CallHelper.makeCall(activity, conversationJid, null)
    }

    fun createChat() {
        // Without a jid, nothing opens.
        conversationJid?.let { ConversationManager.openConversation(it, activity) }
    }

    /**
     * Wraps the current conversation in a Ref for BlockContactAction; later reassignment of
     * conversation does not reach the action.
     */
    private fun conversationRef() = Ref.ObjectRef<Conversation?>().apply { element = conversation }

    /** Blocks the number (off the main thread); the row then offers unblocking. */
    private fun block() {
        BlockContactAction(conversationRef())()
        // The row switches to unblock only if the number now really is blocked.
        if (BlockContactServiceImpl.isBlocked(conversationJid, ZangiEngineUtils.getZipCode())) mainThread(ShowUnblockContactTitle(this))
    }

    private fun blockClick() {
        // The title is read on the main thread before the background work; a title equal to
        // unblock_contact means the number is blocked now.
        val blocked = blockContactLayout?.let { getTitleText(it) } == getString(StringRes.unblock_contact)
        asyncThread {
            if (!blocked) {
                block()
            } else if (BlockContactServiceImpl.unblockContactNumber(conversationJid, ZangiEngineUtils.getZipCode())) {
                mainThread(ShowBlockContactTitle(this))
            }
        }
    }

    /** Hiding or showing the chat asks for the hidden chats' pass code, which must be set first. */
    private fun chatVisibilityClick() {
        // Runs on Main, so the dialog is built on the UI thread while getPassCodeAsync suspends.
        GlobalScope.launch(Dispatchers.Main) {
            if (!isPassCodeEnabled()) {
                showInfoMessage(StringRes.contact_info_set_pass_code)
                return@launch
            }
            val code = getPassCodeAsync()
            val input = EditText(requireContext()).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
            AlertDialog.Builder(requireContext()).setTitle(StringRes.contact_info_enter_pass_code).setView(input)
                .setPositiveButton(StringRes.ok) { _, _ ->
                    if (input.text.toString() == code) {
                        ConversationVisibilityClickAction(conversation, this@ContactInfoFragmentView)()
                        // The local copy is flipped after the action, 0 to 1 and any other value
                        // to 0, so the row's next title follows.
                        conversation?.visibilityStatus = if (conversation?.visibilityStatus == 0) 1 else 0
                    } else {
                        showInfoMessage(StringRes.contact_info_wrong_pass_code)
                    }
                }.setNegativeButton(StringRes.cancel, null).show()
        }
    }

    private fun deleteClick() {
        AlertDialog.Builder(requireContext()).setMessage(StringRes.contact_info_delete_question)
            .setPositiveButton(StringRes.delete) { _, _ ->
                val contact = zangiContact
                val callback = DeleteContactCallback(this)
                val resolver = requireContext().contentResolver
                asyncThread {
                    // Without a saved contact, the callback gets false at once.
                    if (contact == null) return@asyncThread callback(false)
                    // The phone's contact goes too; a phone without it (or without permission) keeps its own.
                    try {
                        // Removes every raw contact of the phone whose CONTACT_ID equals the
                        // identifire; runtime exceptions, such as a missing contacts permission,
                        // are swallowed.
                        resolver.delete(ContactsContract.RawContacts.CONTENT_URI,
                            ContactsContract.RawContacts.CONTACT_ID + " = ?", arrayOf(contact.identifire))
                    } catch (e: RuntimeException) {
                    }
                    // Only the app's own delete decides the reported result.
                    callback(ContactNumberDao.deleteContact(contact.identifire))
                }
            }.setNegativeButton(StringRes.cancel, null).show()
    }

    fun afterDelete(isSuccess: Boolean) {
        // Posts the result to the main thread, since delete results arrive from the background
        // thread.
        mainThread(AfterDeleteAction(isSuccess, this))
    }

    /** The keypad dialog for the contact's app ID number. */
    private fun showNumberDialog() {
        // Without an activity, no dialog is shown.
        val activity = activity ?: return
        val dialogUI = ZangiNumberDialogUI(activity)
        // The Ref lets the save callbacks reach the dialog UI.
        val ref = Ref.ObjectRef<ZangiNumberDialogUI>().apply { element = dialogUI }
        val dialog = AlertDialog.Builder(activity).setView(dialogUI).create()
        dialogUI.saveButton.setOnClickListener {
            // The progress replaces Save before the request starts; the callbacks are handed the
            // work of restoring it.
            enterIdNumberView?.saveProgress?.show()
            enterIdNumberView?.saveTextView?.hide()
            val completion = NumberDialogSaveCallback(this, ref) { dialog.dismiss() }
            // With a chat open, success also runs IdNumberSaveFinishCallback after completion;
            // otherwise SaveIdNumberCallback handles it. Failures go straight to completion either
            // way.
            saveIdNumber(dialogUI.fillOutEditText.text.toString(), if (ConversationManager.isConversationOpened()) {
                IdNumberSaveNotifyCallback({ ok -> completion(ok); IdNumberSaveFinishCallback(ok) }, this)
            } else {
                SaveIdNumberCallback(completion, this)
            }, completion)
        }
        dialog.show()
        // The keypad is shown on the field after the dialog is showing.
        ShowKeypadOnViewAction(this, activity)(dialogUI.fillOutEditText)
    }

    /** Saves number as the contact's app number once the server knows its user. */
    private fun saveIdNumber(number: String, result: (Boolean) -> Unit, completion: (Boolean) -> Unit) {
        // Without a saved contact, completion(false) runs at once on the calling thread.
        val contact = zangiContact ?: return completion(false)
        // Converts to E.164 without the plus, using the user's zip code; the result may be null or
        // empty.
        val fullNumber = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), true)
        asyncThread {
            val status = try {
                // An empty number skips the request and counts as not found.
                if (fullNumber.isNullOrEmpty()) null else ZangiHTTPServices.getInstance().getUsersStatus(listOf(fullNumber), false).body?.firstOrNull()?.status
            } catch (e: IOException) {
                // A network failure shows the not-connected toast and ends the save.
                return@asyncThread mainThread(NotConnectedToast(completion))
            }
            // A number the server does not know, or marks unavalabile, is rejected with the
            // invalid-number toast.
            if (status == null || status == LastActivityState.unavalabile) return@asyncThread mainThread(InvalidNumberToast(completion))
            ContactNumberDao.addNumberToContact(contact.identifire, ContactNumberDao.createInternalNumberIfNeeded(fullNumber, null))
            // result is called on the background thread.
            result(true)
        }
    }

    companion object {
        /**
         * The presence poll's period in milliseconds.
         */
        const val PRESENCE_MS = 3000L
    }
}

/** A row of the contact's info: a title the screen changes as its state does. */
class ContactInfoItem(context: Context) : TextView(context) {
    init {
        textSize = 16f
        setPadding(getDp(8), getDp(14), getDp(8), getDp(14))
    }

    fun setNewTitle(title: String?) {
        // A null title clears the row's text.
        text = title
    }
}

/** The entry of the contact's app ID number: its field, which opens the keypad dialog, and Save with its progress. */
class EnterIdNumberView(context: Context) : LinearLayout(context) {
    /**
     * Not focusable, so a tap opens the keypad dialog instead of the soft keyboard.
     */
    val numberEditText = EditText(context).apply { hint = context.getString(StringRes.contact_info_id_number); isFocusable = false }
    val saveTextView = TextView(context).apply { setText(StringRes.save); setTextColor(Color.BLUE); setPadding(getDp(8), 0, getDp(8), 0) }
    /**
     * Hidden until a save starts.
     */
    val saveProgress = ProgressBar(context).apply { visibility = View.GONE }

    init {
        gravity = Gravity.CENTER_VERTICAL
        // Weight 1 with width 0 lets the field take the width that Save and the progress leave.
        addView(numberEditText, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        addView(saveTextView)
        addView(saveProgress, LayoutParams(getDp(24), getDp(24)))
    }
}

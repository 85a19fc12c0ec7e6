/*
 * Runs one open chat as a fragment. onCreate picks the Conversation for the JID argument and
 * publishes it as ConversationManager.currentConversation. onCreateView builds the list, input
 * bar, selection bar, activity bar and pins, then loads the newest page; onDestroyView unregisters
 * them. Pages come from MessageDao and reach the screen through ConversationAdapter. Outgoing
 * messages are stored and sent through ZangiMessagingService. CONVERSATION_CHANGED, SMS-delivered
 * broadcasts and voice player events update single rows. ConversationManager holds state that
 * other screens also read, so this screen clears it only while it is the registered one.
 */
package com.zalrebex.project.screens.sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.provider.ContactsContract
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.zalrebex.project.BuyCreditActivity
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.bottomPanel.BottomBar
import com.zalrebex.project.bottomPanel.GroupMemberTagModel
import com.zalrebex.project.core.dataaccess.dao.MessageDao
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.fileWorker.MessageStatus
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.managers.StealthManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.model.sms.info.ZangiFileInfo
import com.zalrebex.project.core.services.BadgeManager
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.model.sms.RecordingObject
import com.zalrebex.project.core.model.sms.SendingObject
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.items.ConversationListItem
import com.zalrebex.project.items.conversationAdapterItems.ConversationCallManager
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.project.items.conversationAdapterItems.VoiceItem
import com.zalrebex.project.items.conversationAdapterItems.ZReactionMenuManager
import com.zalrebex.project.items.conversationAdapterItems.ZChatAvatarMenuController
import com.zalrebex.project.core.getLocationOnScreen
import androidx.core.view.children
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.voice.MediaAutoPlayNextModel
import com.zalrebex.project.voice.managers.MediaAutoPlayNextManager
import com.zalrebex.project.mediabrowser.BrowserCloseListener
import com.zalrebex.project.mediabrowser.ImageAnimation
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.mediabrowser.ImageBrowserManager
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.GroupMembersActivity
import com.zalrebex.project.screens.ImageTextView
import com.zalrebex.project.screens.ImageTextViewDelegate
import com.zalrebex.project.screens.YoutubePlayerFragment
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.project.screens.gifs.GifPanelView
import com.zalrebex.project.screens.imageEdit.ImageEditActivity
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ConversationBackgroundImageView
import com.zalrebex.project.utils.CustomUnpinAllDialogLayout
import com.zalrebex.project.utils.ZVoiceOneTimeManager
import com.zalrebex.project.utils.ZVoiceOneTimeManagerDelegate
import com.zalrebex.project.mediabrowser.ShowDeleteDialogEnum
import java.io.File
import java.lang.ref.WeakReference
import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.core.services.impl.BlockContactServiceImpl
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.asyncThread
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.addcontact.AddContact
import res.IdRes
import res.LayoutRes
import res.RawRes
import res.ResMenu
import res.StringRes

/**
 * An open chat: its messages (ConversationAdapter; older pages load when the list reaches its
 * top), the input bar that sends texts (SMS when opened for SMS), replies and edits, the pinned
 * messages' bar, the selection bar, the attachment sheet, the emoji bar and the chat's wallpaper.
 * It follows its chat's changes (CONVERSATION_CHANGED) and marks incoming messages seen.
 */
class ConversationView : ConversationScreen(), ConversationAdapter.ConversationAdapterDelegate, MessageClickHandler,
    ZMessagePinDelegate, BottomBar.BottomBarDelegate, ImageTextViewDelegate, TypingAnimation.TypingAnimationDelegate,
    RecordingAnimation.RecordingAnimationDelegate, SendingAnimation.SendingAnimationDelegate, ZVoiceOneTimeManagerDelegate, BrowserCloseListener {

    /**
     * Replaced in onResume by a fresh copy from storage, keeping the pinnedMessagesList of the
     * object it replaces.
     */
    var conversation: Conversation? = null
    var conversationAdapter: ConversationAdapter? = null
    /**
     * Wraps the conversation_bottom view's controls; it is made in onCreateView before
     * configureInput, which does nothing without it.
     */
    var bottomSheet: ConversationBottomSheet? = null

    /** The stored id of the message scrolled to last. */
    var scrollMsgID: Long = -1

    /** The input sends SMS to the chat's number instead of app messages. */
    private var isInputMsg = false
    /**
     * Guards loadOlderMessages against running twice, and the adapter sees it through isLoading
     * and canHandleClickListeners.
     */
    private var loading = false
    /**
     * Set once a page comes back shorter than asked; after that, no older pages are requested.
     */
    private var allLoaded = false
    /** The message the next one answers; kept in ConversationManager, where the GIF panel reads it too. */
    private var replyMessage: ZangiMessage? by ConversationManager::mReplyMessage
    private var root: ViewGroup? = null
    private var background: ConversationBackgroundImageView? = null
    private var infoNewMessage: TextView? = null
    private var notStoredInfo: TextView? = null
    private var scrollButton: View? = null
    private var selectionBar: View? = null
    private var emojiBar: BottomBar? = null
    var gifPanel: GifPanelView? = null
    private var attachmentSheet: AttachmentSheetView? = null
    private var typingAnimation: TypingAnimation? = null
    private var recordingAnimation: RecordingAnimation? = null
    private var sendingAnimation: SendingAnimation? = null
    /**
     * Time in ms of the last typing event sent; afterTextChanged compares against it.
     */
    private var lastTypingSent = 0L

    /**
     * Any SMS-delivered broadcast marks the newest pending outgoing SMS; the intent's contents are
     * not read.
     */
    private val smsDelivered = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            markSmsDelivered()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        val jid = arguments?.getString(ConversationManager.JID)
        // Reuses the shared conversation only when it is the same chat, so state already set on it
        // is kept. Otherwise it is read from storage, which may give null; a null conversation
        // makes the loading and sending methods return early.
        conversation = ConversationManager.currentConversation?.takeIf { it.conversationJid == jid }
            ?: StorageService.getConversationItemByChat(jid)
        ConversationManager.currentConversation = conversation
        // Argument defaults: false means app messages, and -1 for MSG_ID means no message to
        // scroll to, since loadMessages scrolls only for ids above 0.
        isInputMsg = arguments?.getBoolean(ConversationManager.SMS_INPUT) ?: false
        scrollMsgID = arguments?.getLong(ConversationManager.MSG_ID, -1L) ?: -1L
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutRes.conversation_screen, container, false) as ViewGroup
        root = view
        // Other code reaches this screen through this weak reference, which does not keep the
        // fragment alive.
        ConversationManager.conversationScreenRef = WeakReference(this)
        activity?.let { ConversationManager.activity = WeakReference(it) }
        (activity as? AppCompatActivity)?.supportActionBar?.title = conversation?.let { ConversationListItem.displayName(it) }
        // Each toolbar tap builds a ToolBarClickAction for this screen and invokes it.
        activity?.findViewById<View>(IdRes.toolbar)?.setOnClickListener { ToolBarClickAction(this)() }
        background = ConversationBackgroundImageView(view.context).also {
            // Index 0 puts the wallpaper behind every other child of the root.
            view.addView(it, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            it.setBitmapByConversation(conversation, false)
        }
        infoNewMessage = view.findViewById(IdRes.conversation_info_new_message)
        notStoredInfo = view.findViewById(IdRes.conversation_not_stored_info)
        scrollButton = view.findViewById<View>(IdRes.conversation_scroll_button).apply {
            // Scrolls to the last item, the bottom of the list, where the newest message stands.
            setOnClickListener { conversationAdapter?.let { recyclerView?.scrollToPosition(it.itemCount - 1) } }
        }
        mKickBottomLayout = view.findViewById(IdRes.conversation_kick_layout)
        // The kick layout shows only for a conversation flagged isKicked.
        mKickBottomLayout.visibility = if (conversation?.isKicked == true) View.VISIBLE else View.GONE
        // Order matters here: bottomSheet must exist before configureInput, and configureList
        // creates the adapter that loadMessages fills.
        bottomSheet = ConversationBottomSheet(view.findViewById(IdRes.conversation_bottom))
        configureSelectionBar(view)
        configureInput(view)
        configureVoiceRecorder(view)
        configureList(view)
        configureChatActivity(view)
        // The pin manager gets the pin container and this screen weakly; onDestroyView resets it.
        ZMessagePinManager.configure(WeakReference(view.findViewById<FrameLayout>(IdRes.conversation_pin_container)), WeakReference(this))
        // The observer is keyed by this fragment and removed in onDestroyView.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.CONVERSATION_CHANGED) { onConversationChanged(it as? Intent) }
        // Unregistered in onDestroyView, which ignores the error for a receiver that is not
        // registered.
        registerBroadcast(smsDelivered, IntentFilter(SMS_DELIVERED))
        loadMessages()
        if (arguments?.getBoolean(ConversationManager.STEALTH_MODE_DIALOG) == true) {
            // The flag is removed from the arguments so the dialog shows once, not again when the
            // view is recreated from the same arguments.
            arguments?.remove(ConversationManager.STEALTH_MODE_DIALOG)
            showStealthModeDialog()
        }
        return view
    }

    /** The chat shown is the screen again (another chat's screen may have gone meanwhile); the wallpaper may have changed (ScreenChooseBackground). */
    override fun onResume() {
        super.onResume()
        ConversationManager.conversationScreenRef = WeakReference(this)
        activity?.let { ConversationManager.activity = WeakReference(it) }
        conversation = StorageService.getConversationItemByChat(conversation?.conversationJid)?.also {
            // The fresh copy takes the in-memory pins over; if storage has no such chat, the old
            // object stays.
            it.pinnedMessagesList = conversation?.pinnedMessagesList ?: it.pinnedMessagesList
            ConversationManager.currentConversation = it
        } ?: conversation
        background?.setBitmapByConversation(conversation, true)
        // Runs on both resume and pause, so stealth media already heard or seen is removed whether
        // the user leaves the chat or comes back.
        removeStealthMedia()
    }

    override fun onPause() {
        // Runs before super.onPause, while the adapter still holds the list.
        removeStealthMedia()
        super.onPause()
    }

    override fun onDestroyView() {
        NotificationCenter.removeObserver(this)
        conversationAdapter?.removeObservers()
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, and that case is ignored.
            activity?.unregisterReceiver(smsDelivered)
        } catch (notRegistered: IllegalArgumentException) {
        }
        ZMessagePinManager.reset()
        ZMessagePinManager.removePinTopViewIfNeeded()
        ZConversationOptionsMenuManager.hide()
        // Shared state is cleared only if no other chat screen has taken the reference meanwhile,
        // so closing an older screen does not wipe a newer screen's chat or reply.
        if (ConversationManager.conversationScreenRef?.get() === this) {
            ConversationManager.conversationScreenRef = null
            ConversationManager.currentConversation = null
            replyMessage = null
            // A voice still playing goes on in the voice panel.
            if (MediaAutoPlayNextManager.isPlaying()) showVoicePanelForCurrentItem(null)
        }
        super.onDestroyView()
    }

    private fun configureList(view: View) {
        val list: RecyclerView = view.findViewById(IdRes.conversation_recycler_view)
        recyclerView = list
        // stackFromEnd keeps a short list against the bottom, next to the input.
        linearLayoutManager = LinearLayoutManager(view.context).apply { stackFromEnd = true }
        list.layoutManager = linearLayoutManager
        val adapter = ConversationAdapter(view.context, WeakReference(activity), this)
        // The adapter holds this screen only through weak references, both as its delegate and as
        // its click handler.
        adapter.delegate = WeakReference(this)
        adapter.setMessageClickHandler(WeakReference(this))
        conversationAdapter = adapter
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val manager = linearLayoutManager ?: return
                // Older pages load only when the first item is visible and the user scrolls up (dy
                // below 0).
                if (manager.findFirstVisibleItemPosition() == 0 && dy < 0) loadOlderMessages()
                // The scroll button shows once the last two items are out of view. For example,
                // with 100 items it shows while the last visible position is 97 or lower.
                scrollButton?.visibility = if (manager.findLastVisibleItemPosition() < adapter.itemCount - 2) View.VISIBLE else View.GONE
            }
        })
    }

    /** The bar under the toolbar that tells the other side types, records or sends a file, with its animation. */
    private fun configureChatActivity(view: View) {
        val bar = view.findViewById<LinearLayout>(IdRes.conversation_activity_bar)
        // Each animation is a 24 dp square.
        val size = getDp(24)
        typingAnimation = TypingAnimation(view.context).also { it.delegate = WeakReference(this) }
        recordingAnimation = RecordingAnimation(view.context).also { it.delegate = WeakReference(this) }
        sendingAnimation = SendingAnimation(view.context).also { it.delegate = WeakReference(this) }
        // Each animation is inserted at index 0, ahead of the bar's other children. They start
        // hidden, and their delegates call back into updateChatActivity.
        listOf(typingAnimation!!, recordingAnimation!!, sendingAnimation!!).forEach {
            it.setAnimation(RawRes.chat_activity_dots)
            it.visibility = View.GONE
            bar.addView(it, 0, LinearLayout.LayoutParams(size, size))
        }
    }

    /** from types, records or sends a file (kind) in this chat: the bar tells it until its events stop coming. */
    fun showChatActivity(from: String, kind: String) {
        // Events from another chat's JID are ignored.
        if (from != conversation?.conversationJid) return
        // Any kind other than recording or sending counts as typing.
        when (kind) {
            "recording" -> recordingAnimation?.recordingEvent(RecordingAnimation.RecordingState.START, RecordingObject(from))
            "sending" -> sendingAnimation?.sendingEvent(SendingAnimation.SendingState.START, SendingObject(from))
            else -> typingAnimation?.typingEvent(true, RecordingObject(from))
        }
    }

    private fun updateChatActivity() {
        // When several are active, recording wins over sending, and sending over typing; the
        // string is formatted with that animation's users.
        val text = when {
            recordingAnimation?.state == RecordingAnimation.RecordingState.START -> getString(StringRes.conversation_recording, recordingAnimation!!.getRecordingUsers())
            sendingAnimation?.state == SendingAnimation.SendingState.START -> getString(StringRes.conversation_sending, sendingAnimation!!.getSendingUsers())
            typingAnimation?.visibility == View.VISIBLE -> getString(StringRes.conversation_typing, typingAnimation!!.getTypingUsers())
            else -> null
        }
        // view is null before onCreateView and after onDestroyView, and then nothing is updated.
        val bar = view?.findViewById<View>(IdRes.conversation_activity_bar) ?: return
        bar.findViewById<TextView>(IdRes.conversation_activity_text).text = text
        // A null text hides the whole bar.
        bar.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    /**
     * All eight animation callbacks recompute the bar from the animations' current state instead
     * of tracking each change.
     */
    override fun startAnimatingTyping() = updateChatActivity()
    override fun stopAnimatingTyping() = updateChatActivity()
    override fun startAnimatingRecording() = updateChatActivity()
    override fun stopAnimatingRecording() = updateChatActivity()
    override fun recordingCountChanged() = updateChatActivity()
    override fun startAnimatingSending() = updateChatActivity()
    override fun stopAnimatingSending() = updateChatActivity()
    override fun sendingCountChanged() = updateChatActivity()

    private fun configureInput(view: View) {
        val input = bottomSheet ?: return
        input.messageInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            /** The other side hears the user type at most every few seconds, while the input has text. */
            override fun afterTextChanged(text: Editable?) {
                // With TYPING_SEND_INTERVAL at 4000 ms, continuous typing sends at most one typing
                // event every 4 s. SMS input sends none, and an emptied input sends nothing.
                if (!text.isNullOrEmpty() && !isInputMsg && System.currentTimeMillis() - lastTypingSent > TYPING_SEND_INTERVAL) {
                    lastTypingSent = System.currentTimeMillis()
                    MessagingService.sendChatActivity(conversation, "typing")
                }
            }
        })
        // The hint tells SMS input from app messages.
        input.messageInput.setHint(if (isInputMsg) StringRes.conversation_sms_hint else StringRes.conversation_message_hint)
        input.sendButton.setOnClickListener { sendMessage() }
        input.replyClose.setOnClickListener { closeReplyOrEdit() }
        input.attachButton.setOnClickListener { toggleAttachmentSheet() }
        input.smileButton.setOnClickListener { toggleEmojiBar() }
        val panel = view.findViewById<FrameLayout>(IdRes.conversation_bottom_panel)
        emojiBar = BottomBar(view.context).also {
            it.bottomBarDelegate = this
            it.visibility = View.GONE
            // The emoji bar and the attachment sheet share conversation_bottom_panel and start
            // hidden; the toggles below keep only one of them open.
            panel.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(res.DimenRes.conversation_emoji_bar_height)))
        }
        attachmentSheet = AttachmentSheetView(view.context, this).also {
            it.visibility = View.GONE
            panel.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(res.DimenRes.conversation_attachment_sheet_height)))
        }
    }

    private fun configureSelectionBar(view: View) {
        val bar = view.findViewById<View>(IdRes.conversation_selection_bar)
        selectionBar = bar
        bar.findViewById<View>(IdRes.conversation_selection_close).setOnClickListener { conversationAdapter?.onMenuCloseButtonClick() }
        // The bar's buttons are found by the MENU_ ids, which showToolBarButton also uses to show
        // or hide them.
        bar.findViewById<View>(MENU_REPLY).setOnClickListener { conversationAdapter?.onMenuReplyButtonClick() }
        bar.findViewById<View>(MENU_COPY).setOnClickListener { conversationAdapter?.onMenuCopyButtonClick() }
        bar.findViewById<View>(MENU_FORWARD).setOnClickListener { conversationAdapter?.onMenuForwardButtonClick(null) }
        bar.findViewById<View>(MENU_INFO).setOnClickListener { conversationAdapter?.onMenuInfoButtonClick() }
        bar.findViewById<View>(MENU_DELETE).setOnClickListener { conversationAdapter?.onMenuDeleteButtonClick() }
    }

    // The chat's messages

    /** Loads the newest page (all unread messages at least), then marks the incoming ones seen. */
    private fun loadMessages() {
        // Without a chat id nothing loads.
        val jid = conversation?.conversationJid ?: return
        val unread = MessageDao.countUnread(jid)
        // Asks for at least one more message than the unread count, so every unread message is
        // loaded along with one before them. For example, 70 unread gives a page of 71, while 3
        // unread gives a page of 50.
        val page = MessageDao.getMessagesBefore(jid, Long.MAX_VALUE, maxOf(PAGE, unread + 1))
        // A page shorter than asked means the chat has no older messages.
        allLoaded = page.size < maxOf(PAGE, unread + 1)
        conversationAdapter?.setUnreadMessagesCount(unread)
        // Marked seen in memory before showing; markSeen then updates storage and tells the
        // senders.
        page.forEach { it.isSeen = true }
        // true replaces whatever the list held.
        setAdapterItems(page, true)
        if (scrollMsgID > 0) scrollByMsgId(scrollMsgID)
        markSeen()
    }

    /** The chat's incoming messages are seen now that it shows them: their senders are told. */
    private fun markSeen() {
        // MessageDao.markSeen's result goes straight to sendSeen. Badges are then recounted, and
        // other screens are told this JID's badges changed.
        MessagingService.sendSeen(MessageDao.markSeen(conversation?.conversationJid))
        BadgeManager.calculateMessageBadges()
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_BADGES_CHANGED, Intent().putExtra(ConversationManager.JID, conversation?.conversationJid))
    }

    /** Shows messages (a copy) as the list, replacing it when clear, else after it. */
    fun setAdapterItems(messages: List<ZangiMessage>, clear: Boolean) {
        conversationAdapter?.setItems(ArrayList(messages), clear)
    }

    /** The page before the first message shown, put above it. */
    private fun loadOlderMessages() {
        val adapter = conversationAdapter ?: return
        if (loading || allLoaded) return
        // The oldest message that is not an unread marker sets the paging point; an empty list
        // loads nothing.
        val first = adapter.items.firstOrNull { it.messageType != MessageType.unread } ?: return
        loading = true
        // Reads up to PAGE messages before that message's time, paging by time and not by list
        // position.
        val older = MessageDao.getMessagesBefore(conversation?.conversationJid, first.time, PAGE)
        allLoaded = older.size < PAGE
        adapter.addItems(ArrayList(older))
        // The load runs synchronously, so loading is true only during this call.
        loading = false
    }

    /** Scrolls to the stored message msgId, loading older pages until it is shown. */
    fun scrollByMsgId(msgId: Long) {
        val adapter = conversationAdapter ?: return
        var position = adapter.items.indexOfFirst { it.id == msgId }
        // Each pass pulls one more page. The loop ends when the id is found, when the chat is
        // fully loaded, or when a page adds nothing.
        while (position < 0 && !allLoaded) {
            val count = adapter.items.size
            loadOlderMessages()
            // A page that adds nothing would leave the loop running forever.
            if (adapter.items.size == count) break
            position = adapter.items.indexOfFirst { it.id == msgId }
        }
        if (position < 0) return
        // scrollMsgID is remembered only when the message was found and scrolled to.
        scrollMsgID = msgId
        recyclerView?.scrollToPosition(position)
        adapter.animateTransparentLayout(position, true)
    }

    private fun onConversationChanged(intent: Intent?) {
        val jid = conversation?.conversationJid ?: return
        // Ignores changes for other chats and intents without the chat extra.
        if (intent?.getStringExtra("com.zalrebex.dial.c_jid") != jid) return
        val msgId = intent.getStringExtra(ZangiMessagingService.MSG_ID)
        // Without a message id, the whole newest page is reloaded, which replaces the list.
        if (msgId == null) {
            loadMessages()
            return
        }
        // A message no longer in storage is ignored.
        val message = StorageService.getMessageById(msgId) ?: return
        // Checked before isSeen is set, so markSeen runs only for an incoming message that was not
        // yet seen.
        val unseen = message.isIncoming && !message.isSeen
        message.isSeen = true
        conversationAdapter?.updateItem(message)
        if (unseen) markSeen()
    }

    // Sending

    private fun sendMessage() {
        val input = bottomSheet ?: return
        // The text is trimmed, so whitespace alone sends nothing and leaves the input as it is.
        val text = input.messageInput.text.toString().trim()
        if (text.isEmpty()) return
        // Cleared before sending, so a second tap finds the input empty.
        input.messageInput.setText("")
        val edited = input.editedMessage
        // An edit takes precedence over everything else. The message is updated in storage, sent
        // as an edit, redrawn and refreshed in the pins bar, and no new message is made.
        if (edited != null) {
            edited.msg = text
            StorageService.updateMessage(edited)
            ZangiMessagingService.getInstance().sendEditedMessage(edited)
            conversationAdapter?.updateItem(edited)
            ZMessagePinManager.updateEditedMessageIfNeeded(edited)
            closeReplyOrEdit()
            return
        }
        val message = newMessage(MessageType.text)
        message.msg = text
        // Read before closeReplyOrEdit clears replyMessage; rel stays null when not replying.
        message.rel = replyMessage?.msgId
        closeReplyOrEdit()
        // SMS path: stored unencrypted and shown like any message, but sent by SendMessageGsmTask
        // instead of sendMessagePacket. markSmsDelivered later changes its pending status.
        if (isInputMsg) {
            message.isOutgoingSMS = true
            ZangiMessagingService.getInstance().storeOutgoingMessage(message, CryptType.DO_NOT_ENCRYPT)
            conversationAdapter?.addItem(message)
            ZangiMessagingService.getInstance().addToChat(message)
            // to was set from the conversation's JID in newMessage, so this path needs a loaded
            // conversation.
            @Suppress("DEPRECATION")
            SendMessageGsmTask(message.to!!, text, this).execute()
            return
        }
        send(message)
    }

    /** A new outgoing message of type for this chat. */
    internal fun newMessage(type: MessageType): ZangiMessage {
        val message = ZangiMessage()
        // msgId is derived from the message time, so the time must be set first.
        message.time = MessagingService.timeForMessage()
        message.msgId = MessagingService.msgIdForMessage(message.time)
        message.chat = conversation?.conversationJid
        // to equals chat for personal chats and groups alike.
        message.to = message.chat
        message.from = AppUserManager.userNumber
        message.email = AppUserManager.userEmail
        // A missing conversation counts as not a group.
        message.isGroup = conversation?.isGroup == true
        message.messageType = type
        return message
    }

    /** Stores the message as pending, shows it and sends it. */
    internal fun send(message: ZangiMessage) {
        val service = ZangiMessagingService.getInstance()
        // Stored first, then shown and added to the chat, then sent, in the same order as the SMS
        // path.
        service.storeOutgoingMessage(message, CryptType.DO_NOT_ENCRYPT)
        conversationAdapter?.addItem(message)
        service.addToChat(message)
        service.sendMessagePacket(message)
    }

    /** The server took the chat's SMS: the last one sent is delivered. */
    private fun markSmsDelivered() {
        val adapter = conversationAdapter ?: return
        // The newest pending outgoing SMS in the list is marked; a broadcast with none pending
        // does nothing.
        val message = adapter.items.lastOrNull { it.isOutgoingSMS && it.status == MessageStatus.pending } ?: return
        message.status = MessageStatus.delivery
        StorageService.updateMessageStatus(message)
        adapter.updateItemStatus(message)
    }

    /** No credit for the SMS: tells so, with the way to buy some. */
    fun noBalanceAlert(messageId: Int, titleId: Int) {
        // The positive button opens BuyCreditActivity, and the negative one has no action of its
        // own.
        AlertDialogUtils.showAlertWithMessage(activity, titleId, messageId, StringRes.conversation_buy_credit, StringRes.cancel,
            { _, _ -> startActivity(Intent(activity, BuyCreditActivity::class.java)) }, null, true)
    }

    // The input bar: reply, edit, attachments, emoji

    fun onManuReplyButtonClick(isEnable: Boolean, message: ZangiMessage) {
        // A disabled reply action does nothing.
        if (!isEnable) return
        // Starting a reply drops any edit in progress.
        bottomSheet?.editedMessage = null
        replyMessage = message
        // The reply line shows the message text, else its file name, else an empty name.
        bottomSheet?.showReply(getString(StringRes.conversation_reply_to, message.msg ?: message.fileName ?: ""))
        showKeyPad(bottomSheet?.messageInput)
    }

    private fun closeReplyOrEdit() {
        replyMessage = null
        bottomSheet?.editedMessage = null
        bottomSheet?.hideReply()
    }

    /** The search and the sheets under the input go back to how the chat opened. */
    fun closeSerchViewAndBottomSheetBackToFirstState() {
        // Hides the attachment sheet, the emoji bar and the GIF panel.
        attachmentSheet?.visibility = View.GONE
        emojiBar?.visibility = View.GONE
        gifPanel?.visibility = View.GONE
    }

    private fun toggleAttachmentSheet() {
        val sheet = attachmentSheet ?: return
        // Opening or closing the attachment sheet always hides the emoji bar and the GIF panel.
        emojiBar?.visibility = View.GONE
        gifPanel?.visibility = View.GONE
        sheet.visibility = if (sheet.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    private fun toggleEmojiBar() {
        val bar = emojiBar ?: return
        attachmentSheet?.visibility = View.GONE
        bar.visibility = if (bar.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        // The GIF panel comes back with the emoji bar only if the bar was left in GIF state.
        gifPanel?.visibility = if (bar.visibility == View.VISIBLE && bar.bottomBarState == BottomBar.BottomBarState.GIF) View.VISIBLE else View.GONE
    }

    /** The emoji bar's GIF button shows the GIF panel over the bar; its other buttons hide it. */
    override fun stateClick() {
        val gif = emojiBar?.bottomBarState == BottomBar.BottomBarState.GIF
        // The GIF panel is made on first use and placed above the emoji bar by a bottom margin of
        // the bar's height.
        if (gif && gifPanel == null) {
            gifPanel = GifPanelView(requireContext()).also {
                val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                params.bottomMargin = resources.getDimensionPixelSize(res.DimenRes.conversation_emoji_bar_height)
                requireView().findViewById<FrameLayout>(IdRes.conversation_bottom_panel).addView(it, params)
            }
        }
        // Any state other than GIF hides the panel.
        gifPanel?.visibility = if (gif) View.VISIBLE else View.GONE
    }

    /** The emoji bar's delete: the character (or emoji) before the cursor goes. */
    override fun deleteClick() {
        val input = bottomSheet?.messageInput ?: return
        val end = input.selectionEnd
        // Nothing is deleted at the start of the text, or when there is no cursor (selectionEnd is
        // -1).
        if (end <= 0) return
        // offsetByCodePoints steps back one code point, so a surrogate pair goes whole. For
        // example, in "a😀" with the cursor at 3, chars 1 to 3 are deleted.
        val start = input.text.toString().offsetByCodePoints(end, -1)
        input.text.delete(start, end)
    }

    /** The attachment sheet's buttons: a picture from the gallery, a file, a contact from the device's contacts, a place from the location picker. */
    override fun onImageTextViewTap(tag: ImageTextView.ButtonsType) {
        // The sheet closes before the picker opens.
        attachmentSheet?.visibility = View.GONE
        when (tag) {
            ImageTextView.ButtonsType.GALLERY ->
                screenService.openZangiFileGalleryActivityForResult(this, DestinationType.SEND_IMAGE_TO_CHAT, GALLERY_REQUEST, null)
            ImageTextView.ButtonsType.FILE ->
                startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), FILE_REQUEST)
            ImageTextView.ButtonsType.CONTACT ->
                startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), CONTACT_REQUEST)
            ImageTextView.ButtonsType.LOCATION -> startActivityForResult(Intent(activity, ZMapLocationActivity::class.java), LOCATION_REQUEST)
            else -> {}
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or an empty result sends nothing.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            // The gallery result's PHOTO_URI extra is used directly as a file path.
            GALLERY_REQUEST -> data.getStringExtra("com.zalrebex.dial.PHOTO_URI")?.let { sendFile(File(it), MessageType.image) }
            // A picked document is first copied into the temp folder, since the message stores a
            // file path.
            FILE_REQUEST -> data.data?.let { copyToTemp(it) }?.let { sendFile(it, MessageType.file) }
            CONTACT_REQUEST -> data.data?.let { sendContact(it) }
            // Edited pictures come back as a path and are sent as images.
            IMAGE_EDIT_REQUEST -> data.getStringExtra(ImageEditActivity.EXTRA_IMAGE_PATH)?.let { sendFile(File(it), MessageType.image) }
            LOCATION_REQUEST -> send(newMessage(MessageType.location).apply {
                // The place travels as "latitude,longitude" text, for example "40.1,44.5"; a
                // missing extra gives 0.0.
                msg = "${data.getDoubleExtra(ZMapLocationActivity.EXTRA_LATITUDE, 0.0)},${data.getDoubleExtra(ZMapLocationActivity.EXTRA_LONGITUDE, 0.0)}"
            })
        }
    }

    /** A copy of the picked document in the app's temp folder, under its own name. */
    private fun copyToTemp(uri: Uri): File? {
        val resolver = requireContext().contentResolver
        // The name comes from the provider's display name, else from the URI's last segment; with
        // neither, nothing is copied.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: return null
        // Only the last path part is kept, and an empty name, "." or ".." is refused, so the copy
        // stays directly in TEMP_DIR. For example, "../x.pdf" becomes "x.pdf".
        val safeName = File(name).name.takeIf { it.isNotEmpty() && it != "." && it != ".." } ?: return null
        val copy = File(PathManager.TEMP_DIR, safeName)
        copy.parentFile?.mkdirs()
        // When the stream can't be opened, nothing is sent. A file of the same name already in
        // TEMP_DIR is overwritten.
        resolver.openInputStream(uri)?.use { input -> copy.outputStream().use { input.copyTo(it) } } ?: return null
        return copy
    }

    /** Sends the file as a message of type (its name, extension and size in msgInfo), once the file is in the server's file store. */
    private fun sendFile(file: File, type: MessageType) {
        val message = newMessage(type)
        message.filePath = file.absolutePath
        // For example, Report.PDF gives ext "pdf", while the file info keeps name "Report" and
        // extension "PDF".
        message.ext = file.extension.lowercase()
        message.msgInfo = Gson().toJson(ZangiFileInfo(file.nameWithoutExtension, file.extension, file.length()))
        // Only file messages carry their file name as text; images leave msg null.
        message.msg = if (type == MessageType.file) file.name else null
        send(message)
        // The other side is told a file is being sent after the message is handed to send.
        MessagingService.sendChatActivity(conversation, "sending")
    }

    /** Sends the picked contact's name and number as a text. */
    private fun sendContact(uri: Uri) {
        val columns = arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER)
        val text = requireContext().contentResolver.query(uri, columns, null, null, null)?.use {
            // Name and number are joined by a line break, and a null column is left out; an empty
            // cursor sends nothing.
            if (it.moveToFirst()) listOfNotNull(it.getString(0), it.getString(1)).joinToString("\n") else null
        } ?: return
        val message = newMessage(MessageType.text)
        message.msg = text
        send(message)
    }

    // ConversationAdapter.ConversationAdapterDelegate

    override fun canHandleClickListeners(): Boolean = !loading

    /**
     * Only the emoji bar counts here; the keyboard's state is not checked.
     */
    override fun isKeyboardOrSmilesViewsOpen(): Boolean = emojiBar?.visibility == View.VISIBLE

    override fun isLoading(): Boolean = loading

    override fun getInfoNewMessage(): TextView? = infoNewMessage

    override fun hideNotStoredInfo() {
        notStoredInfo?.visibility = View.GONE
    }

    override fun showNotStoredInfo(isPersonal: Boolean) {
        notStoredInfo?.setText(if (isPersonal) StringRes.conversation_personal_info else StringRes.conversation_no_messages)
        notStoredInfo?.visibility = View.VISIBLE
    }

    override fun setupInfoNewMessage(infoClickListener: View.OnClickListener) {
        infoNewMessage?.visibility = View.VISIBLE
        infoNewMessage?.setOnClickListener(infoClickListener)
    }

    override fun scrollToReplyedMessageById(replyedMsgId: Long) {
        scrollByMsgId(replyedMsgId)
    }

    override fun hideConversatonScrollButton() {
        scrollButton?.visibility = View.GONE
    }

    override fun removeUnreadInfoMessage() {
        infoNewMessage?.visibility = View.GONE
    }

    /** The voice playing stops once its message has left the chat's list (deleted, or the chat cleared). */
    override fun stopAudioMessage() {
        val playing = MediaAutoPlayNextManager.message ?: return
        // none(...) != false is also true when the adapter is null. The voice of this chat
        // therefore stops unless its message is still in the list.
        if (playing.chat == conversation?.conversationJid && conversationAdapter?.items?.none { it.msgId == playing.msgId } != false) {
            MediaAutoPlayNextManager.cancelVoice()
        }
    }

    /** Puts the message's text in the input; sending then replaces it. */
    override fun editMessage(message: ZangiMessage) {
        // Editing clears any reply; the cursor goes to the end of the text, or to 0 for a message
        // without text.
        replyMessage = null
        bottomSheet?.editedMessage = message
        bottomSheet?.messageInput?.setText(message.msg)
        bottomSheet?.messageInput?.setSelection(message.msg?.length ?: 0)
        bottomSheet?.showReply(getString(StringRes.conversation_editing))
    }

    override fun updateOrAddZangiMessageInfo(message: ZangiMessage) {
        // Only a message with zangiMessageInfo stores anything.
        message.zangiMessageInfo?.let { StorageService.addMessageInfo(it) }
    }

    /** A chat the user can still write in. */
    override fun isValidConversation(): Boolean = conversation?.isKicked != true

    /** The contact of the member whose avatar menu was opened last: the menu holds it only weakly. */
    private var avatarMenuContact: Contact? = null

    /** A member's avatar opens the member's avatar menu: with the member's chat, else with the member's number as a contact. */
    override fun onAvatarClick(message: ZangiMessage) {
        val from = message.from ?: return
        val chat = StorageService.getConversationItemByChat(from)
        // A member with a chat opens the menu with that chat and no contact. Otherwise it uses the
        // stored contact for the number, or else a contact built from the number alone.
        val contact = if (chat != null) null else ContactsManager.getContactByNumber(from) ?: Contact().apply {
            setDisplayNumber(from)
            addContactNumberObject(ContactNumber().apply { number = from; fullNumber = from; setZangi(1) })
        }
        avatarMenuContact = contact
        // The row is searched among the list's visible children; a row scrolled out of view gives
        // the menu position 0,0.
        val row = recyclerView?.children?.firstOrNull { (it as? ConversationItemView)?.message === message }
        ZChatAvatarMenuController.show(chat, row?.getLocationOnScreen() ?: IntArray(2), contact)
    }

    /** Whether a YouTube video plays in the player over the chat. */
    var youtubeVideoPlayingMode = false

    /** Plays a YouTube link's video in the player over the chat; a page that can't be loaded opens as a link. */
    override fun playYoutubeVideo(message: ZangiMessage) {
        // Set before the player shows; PlayYoutubeVideoListener gets this screen and the message.
        youtubeVideoPlayingMode = true
        YoutubePlayerFragment().apply { url = message.msg; listener = PlayYoutubeVideoListener(this@ConversationView, message) }
            .show(childFragmentManager, YoutubePlayerFragment.TAG)
    }

    /** A group's event line offers a group call with its members (asked first). */
    override fun onEventItemClick(message: ZangiMessage) {
        // Taps on event lines in personal chats do nothing.
        if (conversation?.isGroup == true) ConversationCallManager(activity, conversation).callMenuClick(true)
    }

    override fun showInChat(msgId: Long) = scrollByMsgId(msgId)

    /** Opens the chat chooser (ForwardScreen) for the messages. */
    override fun openForwardMessageFragment(ids: List<String>) {
        val bundle = Bundle()
        bundle.putStringArrayList(ForwardScreen.IDS, ArrayList(ids))
        screenService.showFragment(ForwardScreen::class.java, bundle)
        // The selection closes once the forward screen is opened.
        conversationAdapter?.onMenuCloseButtonClick()
    }

    override fun onReplyMenuButtonClick(isEnable: Boolean, message: ZangiMessage) {
        onManuReplyButtonClick(isEnable, message)
    }

    override fun showTransparentLayerOnBackground(isShow: Boolean?) {
    }

    /** A shared location opens in a map app. */
    override fun loadMap(message: ZangiMessage) {
        // The text is encoded into a geo: query, for example "40.1,44.5" becomes
        // geo:0,0?q=40.1%2C44.5.
        openIntent(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(message.msg ?: ""))))
    }

    override fun onItemClick(parent: View?) {
    }

    /** A tagged member's chat opens. */
    override fun onGroupMemberTagClick(item: GroupMemberTagModel) {
        item.number?.let { ConversationManager.openConversation(it, activity) }
    }

    override fun hideKeyboard() {
        hideKeyPad()
    }

    override fun hideOpened() {
        closeSerchViewAndBottomSheetBackToFirstState()
        ZReactionMenuManager.hide()
    }

    /** A picture opens in the image browser over the chat, from its thumbnail; a video in the device's player. */
    override fun openImageBrowser(clickedItem: View?, zangiMessage: ZangiMessage, way: String?) {
        if (!zangiMessage.isVideoMessage) {
            // Pictures open in a fragment laid over the activity's whole content.
            return ImageAnimation.openImageBrowser(ImageBrowser.newInstance(this, clickedItem, zangiMessage), activity?.supportFragmentManager, android.R.id.content)
        }
        ImageBrowserManager.openVideoInNative(activity, zangiMessage)
    }

    // Voice messages: the shared player's events (VoicePanelManager) redraw their rows

    /** The list position of the voice that played last. */
    private var lastVoicePosition = -1

    /** The stored message id's list position (-1: not loaded) and its row, when shown. */
    private fun voiceRow(id: Long?): Pair<Int, View?> {
        // The position is -1 also when the adapter is null. The row is null when the item is
        // loaded but not on screen.
        val position = conversationAdapter?.items?.indexOfFirst { it.id == id } ?: -1
        return position to if (position < 0) null else recyclerView?.findViewHolderForAdapterPosition(position)?.itemView
    }

    fun notifyMessageByMsgId(id: Long) {
        // An id that is not loaded redraws nothing.
        voiceRow(id).first.takeIf { it >= 0 }?.let { conversationAdapter?.notifyItemChanged(it) }
    }

    fun scrollToVoiceItem(id: Long?) {
        id?.let { scrollByMsgId(it) }
    }

    /** The voice id's row follows the player: its progress on a time change, its button on finish or pause. */
    fun updateVoiceItemIfNeeded(id: Long, needSeekUpdate: Boolean, isPause: Boolean) {
        // The voice item redraws its state when the row is on screen and holds a VoiceItem.
        val (position, row) = voiceRow(id)
        ((row as? ConversationItemView)?.baseItem as? VoiceItem)?.showState()
        // The row played before is passed only when it is at a different position from this one.
        val previous = if (lastVoicePosition != position) (recyclerView?.findViewHolderForAdapterPosition(lastVoicePosition)?.itemView as? ConversationItemView)?.baseItem else null
        updateVoiceItemAfterPlayback(row, isPause, position, needSeekUpdate, previous, lastVoicePosition)
    }

    /** A voice starts: its row shows it (else the voice panel does), the row played before goes back. */
    fun voicePlayFromObserver(model: MediaAutoPlayNextModel?) {
        // The model's msgId is looked up in storage to get the stored id the list uses.
        val (position, row) = voiceRow(StorageService.getMessageById(model?.msgId)?.id)
        // A null row hands the voice to the voice panel.
        showVoicePanelForCurrentItem(row)
        updateVoiceItemAfterPlayback(row, true, position, false, null, -1)
        // The row played before goes back to its idle look when a different voice starts.
        if (lastVoicePosition >= 0 && lastVoicePosition != position) conversationAdapter?.notifyItemChanged(lastVoicePosition)
        // The position is remembered even when it is -1, so the next start redraws nothing stale.
        lastVoicePosition = position
    }

    fun voiceFinish80PercentFromObserver(message: ZangiMessage) {
        conversationAdapter?.updateItem(message)
    }

    /** The one-time voice shown in its overlay. */
    private var oneTimeVoice: ZangiMessage? = null

    /** A one-time voice plays in its overlay (ZVoiceOneTimeManager); closing it deletes an incoming one. */
    fun showOneTimeVoice(message: ZangiMessage, position: Int) {
        oneTimeVoice = message
        // ZVoiceOneTimeManager calls deleteVoice or stopVoice back through this screen as its
        // delegate.
        ZVoiceOneTimeManager.configure(activity as? AppCompatActivity, message, position, this)
        ZVoiceOneTimeManager.show()
    }

    override fun deleteVoice() {
        val message = oneTimeVoice ?: return
        // stopVoice clears oneTimeVoice, so the message is read into a local first.
        stopVoice()
        conversationAdapter?.deleteForMe(listOf(message), ShowDeleteDialogEnum.NONE)
    }

    override fun stopVoice() {
        oneTimeVoice = null
        // Cancels whatever voice the shared player is playing.
        MediaAutoPlayNextManager.cancelVoice()
    }

    // Stealth mode

    /** The chat's stealth-mode dialog: its confirm turns stealth mode on, its decline off. */
    fun showStealthModeDialog() {
        val on = StealthManager.isStealthModeOn(conversation?.conversationJid)
        // The title follows the chat's current stealth state, and each button runs its action
        // object with this screen.
        AlertDialogUtils.showAlertWithMessage(activity, if (on) StringRes.stealth_mode_on else StringRes.stealth_mode_off, StringRes.stealth_mode_text,
            StringRes.stealth_mode_turn_on, StringRes.stealth_mode_turn_off, { _, _ -> StealthModePositiveAction(this)() }, { _, _ -> StealthModeNegativeAction(this)() }, true)
    }

    fun onStealthModePositiveCallback() = StealthManager.setStealthMode(conversation?.conversationJid, true)

    fun onStealthModeNegativeCallback() = StealthManager.setStealthMode(conversation?.conversationJid, false)

    /** In a stealth chat, the incoming media heard or seen (StealthManager's queue) leaves the chat; in another chat it only leaves the queue. */
    private fun removeStealthMedia() {
        val jid = conversation?.conversationJid ?: return
        val adapter = conversationAdapter ?: return
        val stealth = StealthManager.isStealthModeOn(jid)
        for (msgId in StealthManager.queued()) {
            // Looks in the loaded list first, then in storage.
            val message = adapter.items.firstOrNull { it.msgId == msgId } ?: StorageService.getMessageById(msgId)
            when {
                // Queue entries whose message no longer exists, or that belong to this chat while
                // stealth is off, are dropped. This chat's entries in stealth mode delete the
                // message from the list. Entries of other chats match neither branch and stay
                // queued.
                message == null || message.chat == jid && !stealth -> StealthManager.removeFromQueue(msgId)
                message.chat == jid -> adapter.deleteMessage(message)
            }
        }
    }

    // The options menu and the selection bar

    override fun onMessageClick(list: List<ZConversationOptionsMenuModel>, message: ZangiMessage, xy: IntArray, contact: Contact?, number: ContactNumber?) {
        val activity = activity ?: return
        // Pinning for everyone is offered except in personal chats.
        val pinEverywhere = conversation?.isPersonal != true
        val delegate = InitActionMenuDelegate(true, this, message, message, false, contact, number, pinEverywhere)
        ZConversationOptionsMenuManager.show(activity, list, xy, delegate)
    }

    /** The selection bar shows while messages are selected, with their count. */
    fun selectedMessagesCountChanged(size: Int) {
        val bar = selectionBar ?: return
        // The count is updated even when the bar is hidden.
        bar.visibility = if (size > 0) View.VISIBLE else View.GONE
        bar.findViewById<TextView>(IdRes.conversation_selection_count).text = size.toString()
        if (size > 0) {
            // Reply is available only for a single selection; forward for any number.
            showToolBarButton(MENU_REPLY, size == 1)
            showToolBarButton(MENU_FORWARD, true)
        }
    }

    fun showToolBarButton(id: Int, show: Boolean) {
        selectionBar?.findViewById<View>(id)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(ResMenu.conversation_menu, menu)
        // A number with a stored contact hides Add contact.
        val saved = conversation?.let { StorageService.getContactNumber(it.conversationJid)?.firstContact } != null
        // Add contact and Block are offered only outside groups.
        menu.findItem(IdRes.conversation_menu_add_contact)?.isVisible = conversation?.isGroup != true && !saved
        menu.findItem(IdRes.conversation_menu_block)?.isVisible = conversation?.isGroup != true
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each known item maps to an action to run; any other item maps to null.
        val action: (() -> Unit)? = when (item.itemId) {
            IdRes.conversation_menu_clear -> { { conversationAdapter?.showClearChatDialog() } }
            IdRes.conversation_menu_background -> { { screenService.showFragment(ScreenChooseBackground::class.java, arguments) } }
            IdRes.conversation_menu_add_contact -> AddContactMenuAction(this)
            IdRes.conversation_menu_shared_media -> SharedMediaMenuAction(this)
            IdRes.conversation_menu_unpin_all -> { { showUnpinAllMessagesDialog() } }
            IdRes.conversation_menu_block -> BlockContactAction(this)
            else -> null
        }
        // A null action passes the item to the default handling; a run action returns true.
        action?.invoke() ?: return super.onOptionsItemSelected(item)
        return true
    }

    /** The chat's shared media (pictures, videos, voice messages and files). */
    fun sharedMediaMenuClick() {
        val jid = conversation?.conversationJid ?: return
        // Passes a one-element array, the form SharedMediaActivity reads.
        startActivity(Intent(activity, SharedMediaActivity::class.java).putExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA, arrayOf(jid)))
    }

    // Pins

    override fun onPinnedMessageClick(id: Long) {
        scrollByMsgId(id)
    }

    override fun onPinnedMessageLongClick() {
        ZMessagePinManager.showPopupMenu()
    }

    /** Asks whether to unpin every pinned message; the other side is told when the user had pinned any for it too. */
    override fun showUnpinAllMessagesDialog() {
        val activity = activity ?: return
        val layout = CustomUnpinAllDialogLayout(activity, null)
        val dialog = AlertDialogUtils.getAlertDialog(activity).setView(layout).setCancelable(true).create()
        layout.cancelButton?.setOnClickListener { dialog.dismiss() }
        layout.okButton?.setOnClickListener {
            dialog.dismiss()
            // true when any pin has type PIN_SENT.
            applyUnpinAllPinnedMessages(conversation?.pinnedMessagesList?.any { it.pinnedType == ZPinnedMessageType.PIN_SENT } == true)
        }
        dialog.show()
    }

    override fun unpinAllPinnedMessagesPinnedOnlyByMe(isSend: Boolean) {
        // Passes isSend through unchanged.
        applyUnpinPinnedOnlyByMe(isSend)
    }

    // What the menus' actions ask of the chat

    /** Goes back from the chat. */
    fun onBack() {
        back()
    }

    /** The toolbar (the chat's name) opens the contact's or the group's info. */
    fun toolBarClick() {
        val conversation = conversation ?: return
        // Groups open the members screen, with RoomManager set to this conversation first.
        // Personal chats open contact info through ContactsManagerHelper's fields.
        if (conversation.isGroup) {
            RoomManager.setConversation(conversation)
            startActivity(Intent(activity, GroupMembersActivity::class.java).putExtra("com.zalrebex.dial.CURRENT_CONVERSATION", conversation.conversationJid))
            return
        }
        ContactsManagerHelper.zangiCurrentContact = StorageService.getContactNumber(conversation.conversationJid)?.firstContact
        ContactsManagerHelper.currentConversation = conversation
        AbstractZangiActivity.startContactInfoACtivity(activity, false)
    }

    /** The number or e-mail under the chat's name: the contact's info, as the toolbar. */
    fun phoneOrEmailStatusClick() {
        toolBarClick()
    }

    /** Blocks the chat's number; the server then drops what it sends to the user. */
    fun blockContact() {
        val number = conversation?.conversationJid ?: return
        // The block request runs off the main thread, and the toast goes back to it: blocked shows
        // conversation_blocked, otherwise not_connected.
        asyncThread {
            val blocked = BlockContactServiceImpl.blockContactNumber(number, ZangiEngineUtils.getZipCode())
            mainThread { showCustomToast(context, getString(if (blocked) StringRes.conversation_blocked else StringRes.not_connected)) }
        }
    }

    /** Adds the chat's number to the device's contacts. */
    fun addContactMenuClick() {
        // The display number is preferred over the JID as the number.
        addContact(conversation?.displayNumber ?: conversation?.conversationJid, conversation?.displayEmail, "")
    }

    /** Adds number to the contacts on the add-contact screen; an e-mail address alone goes to the device's contact editor. */
    fun addContact(number: String?, email: String?, msgInfo: String) {
        if (number != null) {
            // Any non-null number goes to AddContact, which refreshes the options menu when done,
            // so Add contact can hide.
            AddContact.completed = { activity?.invalidateOptionsMenu() }
            screenService.showFragment(AddContact::class.java, Bundle().apply { putString(AddContact.NUMBER, number) })
            return
        }
        // Reached only when number is null, so the contact editor gets just the e-mail, if any.
        val intent = Intent(ContactsContract.Intents.Insert.ACTION).setType(ContactsContract.RawContacts.CONTENT_TYPE)
        number?.let { intent.putExtra(ContactsContract.Intents.Insert.PHONE, it) }
        email?.let { intent.putExtra(ContactsContract.Intents.Insert.EMAIL, it) }
        openIntent(intent)
    }

    /** Calls number back through the device's dialer. */
    fun callBack(number: String) {
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        openIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))))
    }

    /** Invites number to the app by SMS. */
    fun sendInviteBySMS(number: String) {
        // The invitation text goes in the sms_body extra of the SMS app.
        openIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number))).putExtra("sms_body", getString(StringRes.conversation_invite_text)))
    }

    fun sendEmail(address: String?) {
        // A mailto: prefix already in the address is not doubled, and a null address opens an
        // empty mail.
        openIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (address?.removePrefix("mailto:") ?: ""))))
    }

    /** Copies the message's file into the device's shared pictures, music or downloads. */
    fun saveFileToGallery(message: ZangiMessage) {
        // A missing or deleted file shows an info message instead.
        val source = message.filePath?.let { File(it) }?.takeIf { it.exists() } ?: return showInfoMessage(StringRes.deleted_item_forward)
        val folder = when {
            message.isImageMessage || message.isVideoMessage -> android.os.Environment.DIRECTORY_PICTURES
            // mp3 files count as music even when sent as files.
            message.isVoiceMessage || message.ext == "mp3" -> android.os.Environment.DIRECTORY_MUSIC
            else -> android.os.Environment.DIRECTORY_DOWNLOADS
        }
        // The video flag is passed along with the folder to saveToSharedFolder.
        val saved = ZangiFileUtils.saveToSharedFolder(requireContext(), source, folder, message.isVideoMessage)
        showCustomToast(context, if (saved) getString(StringRes.conversation_saved, source.name) else getString(StringRes.error_message))
    }

    private fun openIntent(intent: Intent) {
        val activity: Activity = activity ?: return
        // Starts only when some app handles the intent.
        if (intent.resolveActivity(activity.packageManager) != null) activity.startActivity(intent)
    }

    companion object {
        /**
         * The first load asks for at least this many messages, and each older page for exactly
         * this many.
         */
        const val PAGE = 50
        /**
         * The minimum gap between typing events, in ms.
         */
        private const val TYPING_SEND_INTERVAL = 4000L
        const val TAG = "ConversationView"
        /**
         * Request codes for onActivityResult; IMAGE_EDIT_REQUEST alone of them is public.
         */
        private const val GALLERY_REQUEST = 1101
        private const val FILE_REQUEST = 1102
        private const val CONTACT_REQUEST = 1103
        private const val LOCATION_REQUEST = 1104
        const val IMAGE_EDIT_REQUEST = 1105
        /**
         * The broadcast action that markSmsDelivered listens for.
         */
        const val SMS_DELIVERED = "com.zalrebex.dial.XMPP_MESSAGE_IS_DELIVERED"
        /**
         * The selection bar's button ids, used both for wiring and for showToolBarButton.
         */
        val MENU_REPLY = IdRes.conversation_selection_reply
        val MENU_COPY = IdRes.conversation_selection_copy
        val MENU_FORWARD = IdRes.conversation_selection_forward
        val MENU_INFO = IdRes.conversation_selection_info
        val MENU_DELETE = IdRes.conversation_selection_delete
    }
}

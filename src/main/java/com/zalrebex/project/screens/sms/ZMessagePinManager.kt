/*
 * Manages the pinned-message bar at the top of the current conversation, and the pin events
 * exchanged with other participants. The pinned list is read fresh from
 * ConversationManager.currentConversation on every access. currentPinnedPosition records which
 * entry the bar shows, and it moves forward on taps and after changes. Pin and unpin changes are
 * persisted through MessagingService on Dispatchers.Default, and the bar is then shown, advanced
 * or hidden on Dispatchers.Main. configure must supply a parent ViewGroup before the bar can be
 * built, because the view is created from that parent's context.
 */
package com.zalrebex.project.screens.sms

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.removeFromSuperview
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.dataaccess.dao.MessageDao
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.EventUserHelper
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.utils.CustomPinDialogLayout
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import res.IdRes
import res.ResMenu
import res.StringRes

object ZMessagePinManager {
    /**
     * Set when the bar is created and cleared only once the hide animation ends. show and hide
     * test this reference, not isVisible, so a show call made during the hide animation does
     * nothing.
     */
    var pinTopView: WeakReference<ZMessagePinTopView>? = null
    var pinTopViewParent: WeakReference<ViewGroup>? = null
    /**
     * Index into pinnedMessages of the entry the bar shows. After the list shrinks it can point
     * past the end, so callers wrap or clamp it before indexing.
     */
    var currentPinnedPosition = 0
    var delegate: WeakReference<ZMessagePinDelegate>? = null
    /**
     * True from the bar's creation until its removal. refreshDataForDeletedMessage and
     * updateEditedMessageIfNeeded do nothing while it is false.
     */
    var isVisible = false
    var popupMenu: WeakReference<PopupMenu>? = null
    /**
     * Strong reference that keeps the latest PopupMenu alive, because popupMenu holds it only
     * weakly. It is cleared when that same menu is dismissed, and when the bar is removed.
     */
    private var popupMenuHolder: PopupMenu? = null
    const val DURATION = 170L
    /**
     * Snapshot filled by initOldPinnedMessages so resetIfNeeded can compare the shown entry's old
     * and new index. It is cleared after each comparison and on reset.
     */
    private var oldPinnedMessages: MutableList<ZangiMessage> = ArrayList()

    fun show() {
        if (pinTopView != null) {
            return
        }

        showWithAnimation()
    }

    fun hide() {
        if (pinTopView == null) {
            return
        }

        hideWithAnimation()
    }

    /**
     * Only a message whose pin was itself sent to others (PIN_SENT) produces an outgoing unpin and
     * the UNPIN_SENT type. Otherwise the unpin is local even when sendToOthers is true. The
     * callback gets the type right away, before remove's background work finishes.
     */
    fun unpinMessage(
        message: ZangiMessage,
        sendToOthers: Boolean,
        callback: (type: ZPinnedMessageType) -> Unit = {}
    ) {
        var pinType = ZPinnedMessageType.UNPIN
        if (sendToOthers && message.pinnedType == ZPinnedMessageType.PIN_SENT) {
            pinType = ZPinnedMessageType.UNPIN_SENT
            sendMessageUnPin(message, ConversationManager.currentConversation)
        }

        remove(message, pinType)
        callback(pinType)
    }

    fun add(message: ZangiMessage?, pinnedType: ZPinnedMessageType) {
        if (message == null) return

        CoroutineScope(Dispatchers.Default).launch {
            // The pin time is stamped before the change is persisted; remove resets it to 0.
            message.pinnedTime = MessagingService.timeForMessage()
            MessagingService.onMessagePinned(message, pinnedType)
            CoroutineScope(Dispatchers.Main).launch {
                val messages = pinnedMessages
                // Starting at size - 2 makes the following goNextPinnedMessage land on the last
                // entry. With 3 pins, the position becomes 1 and then 2. With 1 pin, it becomes -1
                // and then 0.
                currentPinnedPosition = messages.size - 2
                // When this creates the bar, the bar first shows entry 0, and the next call
                // replaces it with the chosen entry.
                show()
                goNextPinnedMessage(messages.size)
            }
        }
    }

    fun remove(message: ZangiMessage?, pinnedType: ZPinnedMessageType) {
        if (message == null) return

        CoroutineScope(Dispatchers.Default).launch {
            // The index is taken from the list as read before the unpin is recorded, so it refers
            // to where the message sat while still pinned.
            var position = -1
            val messages = pinnedMessages

            for (i in messages.indices) {
                if (message.id == messages[i].id) {
                    position = i
                    break;
                }
            }

            message.pinnedTime = 0.toLong()
            MessagingService.onMessagePinned(message, pinnedType)

            CoroutineScope(Dispatchers.Main).launch {
                // The list is read again after persisting, so the size and counter reflect the
                // unpin.
                val messages = pinnedMessages
                // An empty list hides the bar. A message that was never in the list (-1) only
                // refreshes the counter.
                if (messages.isEmpty()) {
                    reset()
                } else {
                    // The shown entry was removed, so the bar advances within the shorter list.
                    // Example: with [A, B, C] showing B at 1, removing B leaves [A, C]. The
                    // position then steps to 2, which is not below 2, so it wraps to 0 and A is
                    // shown.
                    if (currentPinnedPosition == position) {
                        goNextPinnedMessage(messages.size)
                    } else {
                        // Only the counter changes here, after wrapping a position that now lies
                        // past the end.
                        if (currentPinnedPosition >= messages.size) {
                            currentPinnedPosition = 0
                        }

                        pinTopView?.get()?.setCount(messages.size, currentPinnedPosition)
                    }
                }
            }
        }
    }

    /**
     * Copies the current pinned list so a later resetIfNeeded can tell whether the shown entry
     * kept its index.
     */
    fun initOldPinnedMessages() {
        oldPinnedMessages.clear()
        oldPinnedMessages.addAll(pinnedMessages)
    }

    fun refreshDataForDeletedMessage(message: ZangiMessage?, pinnedType: ZPinnedMessageType) {
        if (message == null) return
        // A plain local UNPIN needs no refresh here.
        if (pinnedType == ZPinnedMessageType.UNPIN) return

        CoroutineScope(Dispatchers.Default).launch {
            if (!isVisible) return@launch

            val messages = pinnedMessages

            CoroutineScope(Dispatchers.Main).launch {
                if (messages.isEmpty()) {
                    reset()
                }
            }

            // A message that is no longer in the list counts as deleted and makes the bar advance.
            // A message still present only refreshes the counter.
            var isDeletedMessage = true
            for (i in messages.indices) {
                if (message.id == messages[i].id) {
                    isDeletedMessage = false
                    break
                }
            }

            CoroutineScope(Dispatchers.Main).launch {
                if (messages.isEmpty()) {
                    reset()
                } else {
                    if (isDeletedMessage) {
                        goNextPinnedMessage(messages.size)
                    } else {
                        if (currentPinnedPosition >= messages.size) {
                            currentPinnedPosition = 0
                        }
                        pinTopView?.get()?.setCount(messages.size, currentPinnedPosition)
                    }
                }
            }
        }
    }

    fun updateEditedMessageIfNeeded(message: ZangiMessage) {
        CoroutineScope(Dispatchers.Main).launch {
            if (!isVisible) return@launch

            val messages = pinnedMessages
            if (messages.isEmpty()) {
                reset()
                return@launch
            }

            // Re-reads the current entry's text so an edit to it appears in the bar. A null text
            // shows as an empty string.
            pinTopView?.get()?.setContentString(messages[currentPinnedPosition].getMsg() ?: "")
        }
    }

    fun resetIfNeeded() {
        val messages = pinnedMessages
        if (messages.isEmpty()) {
            reset()
            return
        }

        // A position at or past the end steps forward, fails the size check and wraps to 0, so the
        // first entry is shown.
        if (currentPinnedPosition >= messages.size) {
            goNextPinnedMessage(messages.size)
            oldPinnedMessages.clear()
            return
        }

        // Finds where the message now at the current position sat in the snapshot.
        var newMessagePosition = -1
        for (i in oldPinnedMessages.indices) {
            if (messages[currentPinnedPosition].id == oldPinnedMessages[i].id) {
                newMessagePosition = i
                break;
            }
        }

        // The same index in both lists means the bar advances. Example: old [A, B, C] and new [A,
        // B] with position 1 finds B at old index 1, so the position steps to 2 and wraps to 0. A
        // different index only updates the counter.
        if (currentPinnedPosition == newMessagePosition) {
            goNextPinnedMessage(messages.size)
        } else {
            if (currentPinnedPosition >= messages.size) {
                currentPinnedPosition = 0
            }
            pinTopView?.get()?.setCount(messages.size, currentPinnedPosition)
        }
        oldPinnedMessages.clear()
    }

    fun reset() {
        // hide acts only if the bar exists; the position and snapshot are cleared either way.
        currentPinnedPosition = 0
        oldPinnedMessages.clear()
        hide()
    }

    fun bringToFront() {
        pinTopView?.get()?.bringToFront()
    }

    /**
     * Stores the parent and delegate, and shows the bar at once if the current conversation
     * already has pins.
     */
    fun configure(parent: WeakReference<ViewGroup>, delegate: WeakReference<ZMessagePinDelegate>?) {
        this.pinTopViewParent = parent
        this.delegate = delegate
        if (pinnedMessages.isNotEmpty()) {
            show()
        }
    }

    private fun showWithAnimation() {
        createPinTopViewIfNeeded()

        val animatorSet = AnimatorSet()
        animatorSet.duration = DURATION
        // The bar fades in while sliding down from one bar height above its final place.
        val alpha = ObjectAnimator.ofFloat(pinTopView?.get(), "alpha", 0f, 1f)
        val translate =
            ObjectAnimator.ofFloat(pinTopView?.get(), "translationY", -ZMessagePinTopView.HEIGHT.toFloat(), 0f)
        animatorSet.playTogether(alpha, translate)
        animatorSet.start()
        animatorSet.addListener(object : AnimatorListenerAdapter() {})
    }

    private fun hideWithAnimation() {
        val animatorSet = AnimatorSet()
        animatorSet.duration = DURATION
        val alpha = ObjectAnimator.ofFloat(pinTopView?.get(), "alpha", 1f, 0f)
        val translate =
            ObjectAnimator.ofFloat(pinTopView?.get(), "translationY", 0f, -ZMessagePinTopView.HEIGHT.toFloat())
        animatorSet.playTogether(alpha, translate)
        animatorSet.start()
        // The view is removed only after the animation, so pinTopView stays set until then.
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                removePinTopViewIfNeeded()
            }
        })
    }

    /**
     * Clamps to the last index for display without writing back to currentPinnedPosition. Example:
     * position 5 with 3 pins shows index 2 while the field stays 5.
     */
    private fun configurePinnedView(position: Int) {
        var newPosition = position
        val messages = pinnedMessages

        if (messages.isEmpty()) {
            reset()
            return
        }

        if (newPosition > messages.size - 1) {
            newPosition = messages.size - 1
        }

        pinTopView?.get()?.setContentString(messages[newPosition].getMsg() ?: "")
        pinTopView?.get()?.setCurrentPosition(newPosition)
        pinTopView?.get()?.setCount(messages.size, newPosition)
        pinTopView?.get()?.configureView(messages[newPosition])
    }

    /**
     * The caller passes the list size, and any position at or past it wraps to 0.
     */
    internal fun goNextPinnedMessage(size: Int) {
        currentPinnedPosition++

        if (currentPinnedPosition >= size) {
            currentPinnedPosition = 0
        }

        configurePinnedView(currentPinnedPosition)
    }

    @SuppressLint("SuspiciousIndentation")
    private fun createPinTopViewIfNeeded() {
        // Nothing is built while a bar exists or nothing is pinned. The parent's context is
        // required, so configure must have run first.
        if (pinTopView != null) return
        if (pinnedMessages.isEmpty()) return
        isVisible = true
        pinTopView = WeakReference(ZMessagePinTopView(pinTopViewParent?.get()?.context!!))
        configurePinnedView(0)
        // A tap opens the shown message through the delegate, then advances so the next tap shows
        // the following pin.
        pinTopView?.get()?.setOnClickListener { _: View? ->
            delegate?.get()?.onPinnedMessageClick(pinnedMessages[currentPinnedPosition].id)
            goNextPinnedMessage(pinnedMessages.size)
        }
        pinTopView?.get()?.setOnLongClickListener { _: View? ->
            delegate?.get()?.onPinnedMessageLongClick()
            // Returning true consumes the long press so no click follows it.
            true
        }
        // Inserted at index 0 of the parent, below the parent's other children in drawing order.
        pinTopViewParent?.get()?.addView(pinTopView?.get(), 0)
    }

    internal fun removePinTopViewIfNeeded() {
        // The popup menu references are dropped as well, since the menus were anchored to this
        // view.
        isVisible = false
        pinTopView?.get()?.visibility = View.GONE
        pinTopView?.get()?.removeFromSuperview()
        pinTopView = null
        popupMenu = null
        popupMenuHolder = null
    }

    internal val pinnedMessages: MutableList<ZangiMessage>
        get() {
            // With no current conversation this returns a new empty list, so adding to it is
            // stored nowhere.
            return ConversationManager.currentConversation?.pinnedMessagesList ?: mutableListOf()
        }

    fun openMessagePinDialog(activity: Activity?, conversation: Conversation?, message: ZangiMessage, showForwardCheckBox: Boolean, callback: (type: ZPinnedMessageType) -> Unit = {}) {
        if (activity == null) return

        // A null conversation is treated as a group chat with a blank name.
        val isGroup = conversation?.isGroup ?: true
        val chatName = conversation?.name ?: ""

        val customLayout = CustomPinDialogLayout(
            activity,
            null
        )

        val builder = AlertDialog
            .Builder(activity)
            .setView(customLayout)
            .setCancelable(true)
        val alertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        alertDialog.window?.setDimAmount(0.6f)
        alertDialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        if (isGroup) {
            customLayout.checkBox?.text = activity.getString(StringRes.also_pin_for_the_group_members_text)
        } else {
            customLayout.checkBox?.text = String.format(
                activity.getString(StringRes.also_pin_for_text),
                chatName
            )
        }
        if (showForwardCheckBox) {
            customLayout.checkBox?.visibility = View.VISIBLE
        } else {
            customLayout.checkBox?.visibility = View.GONE
        }

        alertDialog.show()

        customLayout.cancelButton?.setOnClickListener { alertDialog.dismiss() }

        // A checked box makes the pin PIN_SENT and sends a pin event first. add then records the
        // pin, and the callback receives the type.
        customLayout.okButton?.setOnClickListener {
            alertDialog.dismiss()

            var type = ZPinnedMessageType.PIN
            if (customLayout.isChecked) {
                type = ZPinnedMessageType.PIN_SENT
                sendMessagePin(message, conversation)
            }

            add(message, type)

            callback(type)
        }
    }

    private fun createPinPopupMenu() {
        // A new menu is built on each call, anchored to the bar, and nothing happens without a
        // bar.
        val anchor = pinTopView?.get() ?: return
        val menu = PopupMenu(anchor.context, anchor, Gravity.END)
        popupMenuHolder = menu
        // The identity check keeps the dismissal of an older menu from clearing a newer one held
        // here.
        menu.setOnDismissListener { if (popupMenuHolder === it) popupMenuHolder = null }
        popupMenu = WeakReference(menu)
        popupMenu?.get()?.inflate(ResMenu.pin_message_top_popup_menu)
        popupMenu?.get()?.setOnMenuItemClickListener {
            val itemId = it.itemId
            if (itemId == IdRes.unpin_menu_item_id) {
                // Unlike unpinMessage, this sends an unpin whenever the shown entry is PIN_SENT,
                // using the message's own conversation.
                val message = pinnedMessages[currentPinnedPosition]

                var pinType = ZPinnedMessageType.UNPIN
                if (message.pinnedType == ZPinnedMessageType.PIN_SENT) {
                    pinType = ZPinnedMessageType.UNPIN_SENT
                    sendMessageUnPin(message, message.conversation)
                }

                remove(pinnedMessages[currentPinnedPosition], pinType)
            } else if (itemId == IdRes.unpin_all_menu_item_id) {
                delegate?.get()?.showUnpinAllMessagesDialog()
            } else if (itemId == IdRes.go_to_message_menu_item_id) {
                // Same behaviour as tapping the bar.
                delegate?.get()?.onPinnedMessageClick(pinnedMessages[currentPinnedPosition].id)
                goNextPinnedMessage(pinnedMessages.size)
            }
            true
        }
    }

    fun showPopupMenu() {
        createPinPopupMenu()
        popupMenu?.get()?.show()
    }

    fun sendAllMessageUnPin(conversation: Conversation?) {
        if (conversation == null) return
        val message = createMessage(conversation)
        // Body "2" is read by receiveMessagePin as unpin all.
        message.setMsg("2")
        // Each pin event is stored, added to the chat, then sent, without encryption.
        ZangiMessagingService.getInstance().storeOutgoingMessage(message, CryptType.DO_NOT_ENCRYPT)
        ZangiMessagingService.getInstance().addToChat(message)
        ZangiMessagingService.getInstance().sendMessagePacket(message)
    }

    fun showUnpinAllMessagesDialog() {
        delegate?.get()?.showUnpinAllMessagesDialog()
    }

    fun sendMessagePin(message: ZangiMessage, conversation: Conversation?) {
        var currentConversation = conversation
        if (currentConversation == null) {
            // Without a conversation, one is looked up by the message's chat, and the method
            // returns silently if none is found.
            currentConversation = ConversationDao.getConversationByChat(message.chat) ?: return
        }

        val messageToSend = createMessage(currentConversation)
        messageToSend.setMsg("1")
        // rel carries the pinned message's msgId, which the receiver resolves with
        // MessageDao.getMessageById.
        messageToSend.setRel(message.msgId)
        ZangiMessagingService.getInstance().storeOutgoingMessage(messageToSend, CryptType.DO_NOT_ENCRYPT)
        ZangiMessagingService.getInstance().addToChat(messageToSend)
        ZangiMessagingService.getInstance().sendMessagePacket(messageToSend)
    }

    fun sendMessageUnPin(message: ZangiMessage, conversation: Conversation?) {
        var currentConversation = conversation
        if (currentConversation == null) {
            currentConversation = ConversationDao.getConversationByChat(message.chat) ?: return
        }

        val messageToSend = createMessage(currentConversation)
        messageToSend.setMsg("0")
        messageToSend.setRel(message.msgId)
        ZangiMessagingService.getInstance().storeOutgoingMessage(messageToSend, CryptType.DO_NOT_ENCRYPT)
        ZangiMessagingService.getInstance().addToChat(messageToSend)
        ZangiMessagingService.getInstance().sendMessagePacket(messageToSend)
    }

    /**
     * Builds an outgoing pin-type message from this user to the conversation's jid. Its time and
     * msgId come from a single timestamp.
     */
    private fun createMessage(conversation: Conversation): ZangiMessage {
        val message = ZangiMessage()
        message.setTo(conversation.getConversationJid())
        message.setEmail(AppUserManager.userEmail)
        message.setChat(conversation.getConversationJid())
        message.setFrom(AppUserManager.userNumber)
        message.setIncoming(false)
        message.setGroup(conversation.isGroup)
        message.setMessageType(com.zalrebex.project.core.model.sms.MessageType.pin)
        val timeForMessage = MessagingService.timeForMessage()
        message.time = timeForMessage
        message.msgId = MessagingService.msgIdForMessage(timeForMessage)
        return message
    }

    fun receiveMessagePin(message: ZangiMessage) {
        // Messages of any other type are ignored, as are pin bodies other than "0", "1" and "2".
        // For "0" and "1", a failed lookup gives null, and add and remove then return at once.
        if (message.messageType !== com.zalrebex.project.core.model.sms.MessageType.pin) return
        when (message.getMsg()) {
            "0" -> remove(MessageDao.getMessageById(message.rel), ZPinnedMessageType.UNPIN_RECEIVED)
            "1" -> add(MessageDao.getMessageById(message.rel), ZPinnedMessageType.PIN_RECEIVED)
            "2" -> delegate?.get()?.unpinAllPinnedMessagesPinnedOnlyByMe(false)
        }
    }

    /**
     * Chooses a template from the pin code, defaulting to the pinned text, and fills its one
     * placeholder with "you" for this user or with the sender's display name.
     */
    fun getPinDisplayMessage(message: ZangiMessage?) : String? {
        if (message == null) return null
        val userHelper = EventUserHelper(message)
        var text = ""
        when (message.getMsg()) {
            "0" -> {
                text = MainApplication.mainContext.getString(StringRes.unpinned_message_display)
            }
            "1" -> {
                text = MainApplication.mainContext.getString(StringRes.pinned_message_display)
            }
            "2" -> {
                text = MainApplication.mainContext.getString(StringRes.unpinned_all_message_display)
            }
            else -> {
                text = MainApplication.mainContext.getString(StringRes.pinned_message_display)
            }
        }

        text = if (userHelper.isUserMe) {
            String.format(
                    text,
                    MainApplication.mainContext.getString(StringRes.you)
            )
        } else {
            String.format(
                    text,
                    userHelper.userDisplayName
            )
        }

        return text
    }
}

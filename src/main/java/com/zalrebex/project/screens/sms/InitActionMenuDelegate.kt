/*
 * Turns a tap on a conversation's options menu into the matching action for one selected item. The
 * constructor fixes what was long-pressed: flags saying whether dataObject is a ZangiMessage or a
 * GiphyResult, the message itself, and an optional contact or zn used to pick call and chat
 * targets. onItemClick switches on the item type and mostly forwards to the ConversationView, its
 * adapter and bottom sheet, or to static helpers for calls, sharing, pinning and GIF saving. Many
 * branches act only when the matching flag is set, so a menu item for the wrong kind of object
 * does nothing.
 */
package com.zalrebex.project.screens.sms

import android.text.TextUtils
import com.zalrebex.project.R
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.utils.ShareManger
import com.zalrebex.project.voice.managers.VoiceManager

/**
 * dataObject is cast to ZangiMessage or GiphyResult per branch, so the matching flag must agree
 * with its real type or the cast throws ClassCastException; message is read directly by the copy,
 * save, pin and unpin branches.
 */
class InitActionMenuDelegate(
        private val isZangiMessage: Boolean,
        private val view: ConversationView,
        private val dataObject: Any?,
        private val message: ZangiMessage,
        private val isGiphyResult: Boolean,
        private val contact: Contact?,
        private val zn: ContactNumber?,
        private val pinForEverywhereIsEnabled: Boolean
) : ZConversationOptionsMenuDelegate {
    /**
     * Each call handles exactly one item type and returns nothing; types not listed fall into the
     * empty else and are ignored.
     */
    override fun onItemClick(model: ZConversationOptionsMenuModel) {
        when (model.type) {
            ZOptionsMenuModelType.REACTIONS -> {
                if (isZangiMessage) {
                    view.conversationAdapter?.showReactionsMessageInfo(dataObject as ZangiMessage)
                }
            }
            ZOptionsMenuModelType.COPY -> {
                if (isZangiMessage) {
                    // Copy reads the text from the message field rather than casting dataObject,
                    // unlike the reactions and info branches.
                    view.conversationAdapter?.copyToClipboard(message.msg)
                }
            }
            ZOptionsMenuModelType.SAVE_TO_GALLERY -> {
                if (isZangiMessage) {
                    view.saveFileToGallery(message)
                }
            }
            ZOptionsMenuModelType.DELETE -> {
                if (isZangiMessage) {
                    // The view's search and bottom sheet are reset to their first state before the
                    // adapter deletes the message.
                    view.closeSerchViewAndBottomSheetBackToFirstState()
                    view.conversationAdapter?.deleteSelectedMessage(dataObject as ZangiMessage, false)
                }
            }
            ZOptionsMenuModelType.DELETE_GIF -> {
                if (isGiphyResult) {
                    Log.i("====p", "delete_gif")
                }
            }
            // Casting dataObject to GiphyResult relies on isGiphyResult guarding this branch; the
            // result is handed to the messaging service singleton's saveGif.
            ZOptionsMenuModelType.SAVE_GIF -> {
                if (isGiphyResult) {
                    ZangiMessagingService.getInstance().saveGif(dataObject as GiphyResult)
                }
            }
            ZOptionsMenuModelType.SEND_GIF -> {
                if (isGiphyResult) {
                    Log.i("====p", "send_gif")
                }
            }
            ZOptionsMenuModelType.EDIT -> {
                if (isZangiMessage) {
                    // Order: reset search and sheet, open the keyboard on the bottom sheet's
                    // message input (null when there is no sheet), then put the adapter into
                    // editing the message.
                    view.closeSerchViewAndBottomSheetBackToFirstState()
                    view.showKeyPad(view.bottomSheet?.messageInput)
                    view.conversationAdapter?.editSelectedMessage(dataObject as ZangiMessage)
                }
            }
            ZOptionsMenuModelType.FORWARD -> {
                if (isZangiMessage) {
                    // When stealthModeExpiredGoToPremiumScreen returns true, forwarding is
                    // abandoned by an early return and any current edit is left untouched.
                    if (ConversationManager.stealthModeExpiredGoToPremiumScreen()) {
                        return
                    }
                    // Any in-progress edit is dropped on both the bottom sheet and the adapter
                    // before forwarding starts.
                    view.bottomSheet?.editedMessage = null
                    view.conversationAdapter?.finishEdit()
                    view.conversationAdapter?.forwardSelectedMessage(dataObject as ZangiMessage)
                }
            }
            ZOptionsMenuModelType.INFO -> {
                if (isZangiMessage) {
                    view.conversationAdapter?.showGroupMessageInfo(dataObject as ZangiMessage)
                }
            }
            ZOptionsMenuModelType.REPLY -> {
                // Reply does not check isZangiMessage: it needs only a non-null dataObject, and
                // passes the flag on to onManuReplyButtonClick.
                val msg = dataObject as ZangiMessage?
                if (msg != null) {
                    view.closeSerchViewAndBottomSheetBackToFirstState()
                    view.onManuReplyButtonClick(isZangiMessage, msg)
                }
            }
            ZOptionsMenuModelType.CALL_OUT -> {
                if (isZangiMessage) {
                    CallHelper.CallOut(view.activity, (dataObject as ZangiMessage).msg, (dataObject as ZangiMessage).email)
                }
            }
            ZOptionsMenuModelType.CALLBACK -> {
                if (isZangiMessage) {
                    // msg is force-unwrapped, so a message with a null msg throws
                    // NullPointerException here.
                    view.callBack((dataObject as ZangiMessage).msg!!)
                }
            }
            ZOptionsMenuModelType.CALL_FROM_MESSAGE -> {
                if (isZangiMessage) {
                    // Target is chosen in priority order: the contact's ppUriSuffix with the
                    // message email, else zn's fullNumber and email, else the message's msg and
                    // email; the final false separates this from the video branch.
                    when {
                        contact != null -> {
                            CallHelper.call(view.activity, contact.ppUriSuffix, (dataObject as ZangiMessage).email, "com.zalrebex.dial.MAKE_CALL_RECIVER", "com.zalrebex.dial.VIDEO_CALL", false)
                        }
                        zn != null -> {
                            CallHelper.call(view.activity, zn.fullNumber, zn.email, "com.zalrebex.dial.MAKE_CALL_RECIVER", "com.zalrebex.dial.VIDEO_CALL", false)
                        }
                        else -> {
                            CallHelper.call(view.activity, (dataObject as ZangiMessage).msg, (dataObject as ZangiMessage).email, "com.zalrebex.dial.MAKE_CALL_RECIVER", "com.zalrebex.dial.VIDEO_CALL", false)
                        }
                    }
                }
            }
            ZOptionsMenuModelType.VIDEO_CALL -> {
                if (isZangiMessage) {
                    // Same target selection as CALL_FROM_MESSAGE, passing true as the last
                    // argument instead of false.
                    when {
                        contact != null -> {
                            CallHelper.call(view.activity, contact.ppUriSuffix, (dataObject as ZangiMessage).email, "com.zalrebex.dial.MAKE_CALL_RECIVER", "com.zalrebex.dial.VIDEO_CALL", true)
                        }
                        zn != null -> {
                            CallHelper.call(view.activity, zn.fullNumber, zn.email, "com.zalrebex.dial.MAKE_CALL_RECIVER", "com.zalrebex.dial.VIDEO_CALL", true)
                        }
                        else -> {
                            CallHelper.call(view.activity, (dataObject as ZangiMessage).msg, (dataObject as ZangiMessage).email, "com.zalrebex.dial.MAKE_CALL_RECIVER", "com.zalrebex.dial.VIDEO_CALL", true)
                        }
                    }
                }
            }
            ZOptionsMenuModelType.MESSAGE_FROM_MESSAGE -> {
                if (isZangiMessage) {
                    // Same contact, then zn, then message priority as the call branches, but only
                    // the zn path passes an email; the other two pass null.
                    when {
                        contact != null -> {
                            CallHelper.StartChat(view.activity, contact.ppUriSuffix, null)
                        }
                        zn != null -> {
                            CallHelper.StartChat(view.activity, zn.fullNumber, zn.email)
                        }
                        else -> {
                            CallHelper.StartChat(view.activity, (dataObject as ZangiMessage).msg, null)
                        }
                    }
                }
            }
            ZOptionsMenuModelType.ADD_CONTACT -> {
                if (isZangiMessage) {
                    // A null or empty msgInfo is normalized to an empty string before it reaches
                    // addContact.
                    val msgInfo = if (TextUtils.isEmpty((dataObject as ZangiMessage).msgInfo)) {
                        ""
                    } else {
                        (dataObject as ZangiMessage).msgInfo
                    }
                    // An active voice recording is stopped and its player prepared before the
                    // add-contact flow opens.
                    if (VoiceManager.isRecording()) {
                        VoiceManager.stopRecordAndPreparePlayer()
                    }
                    view.addContact((dataObject as ZangiMessage).msg, (dataObject as ZangiMessage).email, msgInfo)
                }
            }
            ZOptionsMenuModelType.INVITE -> {
                if (isZangiMessage) {
                    // msg is force-unwrapped here too; a null msg throws.
                    view.sendInviteBySMS((dataObject as ZangiMessage).msg!!)
                }
            }
            ZOptionsMenuModelType.SHARE_MEDIA -> {
                if (isZangiMessage) {
                    val activity = view.activity
                    // Nothing happens if the view's activity is null, finishing or destroyed.
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        val zMessage = (dataObject as ZangiMessage)
                        // Non-premium users are stopped when the file exceeds the maximum size: a
                        // premium dialog is shown on the activity from
                        // ConversationManager.activity and sharing is skipped.
                        if (!PremiumManager.isPremium() && zMessage.isFileSizeLargeThanMaxSize) {
                            PremiumManager.showDialogForPremium(ConversationManager.activity?.get(),
                                    R.string.file_size_should_not_exceed_400mb_text)
                            return
                        }
                        ShareManger.share(zMessage, activity)
                    }
                }
            }
            ZOptionsMenuModelType.SEND_EMAIL -> {
                // SEND_EMAIL and MSG_ID run without checking isZangiMessage and cast dataObject
                // directly.
                view.sendEmail((dataObject as ZangiMessage).msg)
            }
            ZOptionsMenuModelType.MSG_ID -> {
                // Copies the message id, not its text, to the clipboard.
                view.conversationAdapter?.copyToClipboard((dataObject as ZangiMessage).msgId)
            }
            ZOptionsMenuModelType.PIN_MESSAGE -> {
                // Pin opens a dialog with the view's activity and conversation while unpin acts at
                // once; both use the message field and pass pinForEverywhereIsEnabled through.
                ZMessagePinManager.openMessagePinDialog(view.activity, view.conversation, message, pinForEverywhereIsEnabled)
            }
            ZOptionsMenuModelType.UNPIN_MESSAGE -> {
                ZMessagePinManager.unpinMessage(message, pinForEverywhereIsEnabled)
            }
            else -> {
            }
        }
    }


}

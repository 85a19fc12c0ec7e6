/*
 * Carries out the actions a media browser offers on one ZangiMessage: sharing, editing, saving to
 * the gallery, opening a video in an external player or a floating PiP window, jumping to the
 * chat, listing all shared media and forwarding. The object keeps no state of its own. Several
 * actions write shared fields on ConversationManager, or the message list on
 * ForwardMessageAndBalanceTransferFragment, before they start the next screen, so that screen can
 * read them. The navigation target depends on whether ConversationManager reports PiP mode and
 * whether the BrowserCloseListener behind the weak reference is still alive.
 */
package com.zalrebex.project.mediabrowser

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.fragment.app.FragmentActivity

import com.zalrebex.project.Engine
import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.mediabrowser.adapter.ApplicationGalleryBrowserAdapter
import com.zalrebex.project.mediabrowser.pipwindow.PipVideoWindow
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.project.screens.sms.ForwardMessageActivity
import com.zalrebex.project.screens.sms.ForwardMessageAndBalanceTransferFragment
import com.zalrebex.project.screens.sms.ForwardMessageFragmentNew
import com.zalrebex.project.utils.AlertDialogUtils

import java.io.File
import java.lang.ref.WeakReference

import res.IdRes
import res.StringRes

/**
 * Each public action takes nullable activity, context or message arguments and returns silently
 * when one it needs is missing.
 */
object ImageBrowserManager {
    /**
     * Tag used by every Log.i call in this object.
     */
    const val TAG: String = "ImageBrowserManager"

    /**
     * The package: URI makes the settings screen open on this app's own overlay toggle; with a
     * null activity the safe call means nothing is started.
     */
    private fun openOverlaySettings(activity: Activity?) {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            "package:${activity?.packageName}".toUri()
        )
        // The result arrives in the activity's onActivityResult under request code 123; nothing in
        // this object reads it.
        activity?.startActivityForResult(intent, 123)

    }

    /**
     * Only the positive button leads to the overlay settings, and nothing reopens PiP after the
     * user grants it, so the user has to ask for PiP again.
     */
    private fun showPermissionPrompt(activity: Activity) {
        val positiveClickListener = DialogInterface.OnClickListener { _, _ ->
            openOverlaySettings(activity)
        }
        AlertDialogUtils.showAlertWithMessage(
            activity,
            StringRes.picture_in_picture,
            StringRes.video_play_pip_mode_dialog_message,
            StringRes.ok,
            positiveClickListener,
            true
        )
    }

    /**
     * The premium check runs before the path and existence checks, so a non-premium user with an
     * oversized file sees the premium dialog even if the file is gone; a null path or missing file
     * then returns with no feedback.
     */
    fun shareFromPhotoBrowser(
        activity: Activity?,
        ctx: Context?,
        zangiMediaMessage: ZangiMessage?
    ){
        if (!PremiumManager.isPremium() && zangiMediaMessage?.isFileSizeLargeThanMaxSize() == true) {
            PremiumManager.showDialogForPremium(activity, StringRes.file_size_should_not_exceed_400mb_text, null)
            return
        }
        if (zangiMediaMessage?.filePath == null) return

        val file1 = File(zangiMediaMessage.filePath)
        if (!file1.exists()) return

        val shareIntent = Intent(Intent.ACTION_SEND)
        if (zangiMediaMessage.messageType === MessageType.video) {
            shareIntent.type = "video/*"
        } else if (zangiMediaMessage.messageType === MessageType.image) {
            if (zangiMediaMessage.isGif()) {
                shareIntent.type = "image/gif"
                shareIntent.putExtra("id", zangiMediaMessage.extra);
            } else {
                shareIntent.type = "image/*"
            }
        } else {
            shareIntent.type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file1.extension.lowercase()) ?: "*/*"
        }

        if (Build.VERSION.SDK_INT >= 24) {
            try {
                shareIntent.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                        ctx ?: MainApplication.mainContext, MainApplication.sharedInstance.getApplicationId() + ".provider",
                        file1
                    )
                )
                // setFlags replaces any existing flags; the read grant lets the receiving app open
                // the content URI.
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: java.lang.Exception) {
                // getUriForFile throws IllegalArgumentException for a path outside the provider's
                // configured roots; in that case the file is not shared.
                Log.i(TAG, "" + e)
                return
            }
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file1))
        }
        activity?.startActivity(Intent.createChooser(shareIntent, "Share images to.."))
    }

    /**
     * All three arguments must be present; the editing itself is done by ConversationManager.
     */
    fun onEditImage(
        activity: Activity?,
        zangiMediaMessage: ZangiMessage?,
        imgPath: String?
    ) {
        if (zangiMediaMessage == null) return

        if (activity != null && imgPath != null) {
            ConversationManager.openImageEditByImageBrowser(
                activity,
                zangiMediaMessage,
                imgPath
            )
        }
    }

    /**
     * GIFs take an extra step: the adapter's current Giphy result goes to saveGif before the
     * memory check, so that step runs even when the device turns out to be full.
     */
    fun saveToGallery(
        activity: Activity?,
        ctx: Context?,
        zangiMediaMessage: ZangiMessage?,
        mAdapter: ApplicationGalleryBrowserAdapter?
    ) {
        if (zangiMediaMessage == null) return

        if (zangiMediaMessage.isGif()) {
            val result = mAdapter?.currentGiphyResult
            result?.let {
                ZangiMessagingService.getInstance().saveGif(it)
            }
        }
        val isFullMemory = ZangiFileUtils.memoryFullBySaveFile(zangiMediaMessage)
        // When storage is full, nothing is written; the dialog's storage-settings button opens the
        // system storage screen under request code 0.
        if (isFullMemory) {
            val positiveClickListener = DialogInterface.OnClickListener { _, _ ->
                activity?.startActivityForResult(Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS), 0)
            }
            AlertDialogUtils.showAlertWithMessage(
                ctx,
                StringRes.titel_zangi,
                StringRes.full_memory_text,
                StringRes.close,
                StringRes.storage_settings_text,
                null,
                positiveClickListener,
                true
            )
        } else {
            // The toast follows the save call directly and needs a non-null ctx for the string
            // lookup.
            ZangiFileUtils.saveFileInToGallery(ctx, zangiMediaMessage)
            ctx?.let {
                Toast.makeText(ctx, ctx.resources.getString(StringRes.saved), Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * The video is shared as a FileProvider content URI; a path outside the provider's roots makes
     * getUriForFile throw IllegalArgumentException, which ends the call after logging.
     */
    fun openVideoInNative(activity: Activity?, zangiMediaMessage: ZangiMessage?) {
        if (zangiMediaMessage == null) return

        val filePath = zangiMediaMessage.filePath ?: return
        val videoUri = try {
            FileProvider.getUriForFile(
                activity ?: MainApplication.mainContext, MainApplication.sharedInstance.getApplicationId() + ".provider",
                File(filePath)
            )
        } catch (e: IllegalArgumentException) {
            Log.i(TAG, "" + e)
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, videoUri)
        intent.setDataAndType(videoUri, "video/*")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            // resolveActivity avoids starting an intent that no app handles; the catches cover a
            // handler that disappears or refuses the grant between the check and the start.
            if (activity != null && intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
            } else {
                Log.i(TAG, " intent.resolveActivity(ctx.getPackageManager()) == null")
            }
        } catch (er: ActivityNotFoundException) {
            Log.i(TAG, "" + er)
        } catch (er: SecurityException) {
            Log.i(TAG, "" + er)
        }
    }

    /**
     * Any visible PiP window is dismissed first, before the argument checks, so even a call that
     * returns early closes the current window.
     */
    fun openPipWindow(
        activity: Activity?,
        needClosePhotoBrowserWindow: Boolean,
        zangiMediaMessage: ZangiMessage?,
        mAdapter: ApplicationGalleryBrowserAdapter?
    ) {
        if (PipVideoWindow.isVisible()) {
            PipVideoWindow.dismissAndDestroy()
        }
        mAdapter ?: return
        if (activity == null) return
        zangiMediaMessage ?: return
        zangiMediaMessage.msgId ?: return

        // The floating player needs the overlay permission from Android M on
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || Settings.canDrawOverlays(
                activity
            )
        ) {
            // The adapter's currentVideoDuration is passed to the window together with the
            // message.
            val videoDuration = mAdapter.currentVideoDuration
            PipVideoWindow.show(zangiMediaMessage, videoDuration, false, activity, true)
            // With needClosePhotoBrowserWindow false, the activity is backed out after the window
            // appears; with true it stays open.
            if (!needClosePhotoBrowserWindow) {
                activity.onBackPressed()
            }
        } else {
            // Without the permission only the prompt is shown; the window is not opened here.
            showPermissionPrompt(activity)
        }
    }


    /**
     * There are three routes: in PiP mode with no live listener, the conversation opens without an
     * activity; with no live listener otherwise, it opens on MainActivity's instance; with a live
     * listener, the listener handles it by message id.
     */
    fun openInChat(
        zangiMediaMessage: ZangiMessage,
        mBrowserCloseListener: WeakReference<BrowserCloseListener?>?
    ) {
        if (ConversationManager.isFromPipMode() && mBrowserCloseListener?.get() == null) {
            ConversationManager.openConversation(
                zangiMediaMessage.getConversation(),
                null,
                null,
                zangiMediaMessage.id,
                false,
                false
            )
        } else if (mBrowserCloseListener?.get() == null) {
            ConversationManager.openConversation(
                zangiMediaMessage.getConversation(),
                MainActivity.Companion.getInstance()?.get(),
                null,
                zangiMediaMessage.id,
                false,
                false
            )
        } else {
            mBrowserCloseListener.get()?.showInChat(zangiMediaMessage.id)
        }
    }

    /**
     * The current conversation is stored in transferConversation and the message id in searchMsgId
     * before ConversationView is shown, so both are set when that screen starts; the jid falls
     * back to the message's chat when there is no current conversation.
     */
    fun showInChat(zangiMediaMessage: ZangiMessage?) {
        zangiMediaMessage ?: return
        val conversation = ConversationManager.currentConversation
        ConversationManager.transferConversation = conversation
        val bundle = Bundle()
        bundle.putLong("SHOW_IN_CHAT", zangiMediaMessage.id)
        bundle.putString("com.zalrebex.dial.c_jid", conversation?.conversationJid ?: zangiMediaMessage.chat)
        ConversationManager.searchMsgId = zangiMediaMessage.id
        Engine.getInstance().screenService.showFragment(ConversationView::class.java, bundle)
    }


    fun showAllMedia(activity: Activity?, zangiMediaMessage: ZangiMessage?) {
        if (zangiMediaMessage == null) return

        // The shared-media screen gets a one-element array holding the conversation jid under
        // USER_PHONE_NUMBER_FOR_MEDIA.
        val properties = arrayOf(
            zangiMediaMessage.getConversation()!!.conversationJid
        )
        val nextScr = Intent(activity, SharedMediaActivity::class.java)
        nextScr.putExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA, properties)
        activity?.startActivity(nextScr)
    }

    /**
     * Inside the callback given to ConversationManager.navigate, ForwardMessageFragmentNew is
     * added over drawer_layout on the back stack, so Back removes it again.
     */
    private fun forwardMessageAfterPipWindow(
        activity: FragmentActivity?,
        ctx: Context?,
        msgList: MutableList<String>
        ) {
        ConversationManager.navigate(ctx) {
            val f = ForwardMessageFragmentNew()
            f.setZangiMessagesMsgIdsList(msgList)
            activity?.supportFragmentManager
                ?.beginTransaction()
                ?.addToBackStack(null)
                ?.add(IdRes.drawer_layout, f, "ForwardMessageFragment")
                ?.commit()
        }
    }

    /**
     * The message is forwarded as a one-item list of its msgId; a message without msgId is not
     * forwarded.
     */
    fun forwardMessageFromImagePhotoBrowser(
        activity: FragmentActivity?,
        ctx: Context?,
        zangiMediaMessage: ZangiMessage?,
        mBrowserCloseListener: WeakReference<BrowserCloseListener?>?
    ) {
        zangiMediaMessage ?: return
        val msgId = zangiMediaMessage.msgId ?: return
        val msgList = mutableListOf<String>()
        msgList.add(msgId)

        // PiP mode is checked first: there, a live listener opens the forward fragment, otherwise
        // the fragment is added directly. Outside PiP, a live listener is used; failing that,
        // ForwardMessageActivity starts with the current conversation's jid, or "" when there is
        // none.
        when {
            ConversationManager.isFromPipMode() -> {
                mBrowserCloseListener?.get()?.let {
                    it.openForwardMessageFragment(msgList)
                } ?: run {
                    forwardMessageAfterPipWindow(activity, ctx, msgList)
                }
            }
            mBrowserCloseListener?.get() != null -> {
                mBrowserCloseListener.get()?.openForwardMessageFragment(msgList)
            }
            else -> {
                if (activity == null) return

                val currentConversation = ConversationManager.currentConversation
                val conversationJid = currentConversation?.conversationJid ?: ""

                forwardMessageFromApplicationBrowser(activity, ctx, zangiMediaMessage, conversationJid, true)
            }
        }
    }

    /**
     * The message travels two ways: its msgId in the intent's string list, and the full
     * ZangiMessage through the fragment's static setMessageList.
     */
    fun forwardMessageFromApplicationBrowser(
        activity: Activity,
        ctx: Context?,
        zangiMediaMessage: ZangiMessage?,
        conversationJid: String,
        needCloseImageBrowser:Boolean = false
    ) {
        zangiMediaMessage ?: return
        val msgId = zangiMediaMessage.msgId ?: return

        val intent = Intent(activity, ForwardMessageActivity::class.java)
        val list = ArrayList<String?>()
        list.add(msgId)
        val tempList = ArrayList<ZangiMessage>()
        tempList.add(zangiMediaMessage)
        // These ConversationManager fields are set before startActivity, so they are in place when
        // the forward screen starts.
        ConversationManager.lastConversationJid = conversationJid
        ConversationManager.formApplicationGalleryBrowser = true
        ForwardMessageAndBalanceTransferFragment.setMessageList(tempList)
        intent.putStringArrayListExtra(Constants.FORWARD_MESSAGE_OBJECT_IDS_LIST, list)
        intent.putExtra(Constants.FORWARD_MESSAGE_TITLE, StringRes.forward_title)
        // needCloseImageBrowser defaults to false; the PiP-free path in
        // forwardMessageFromImagePhotoBrowser passes true.
        intent.putExtra("needCloseImageBrowser", needCloseImageBrowser);
        activity.startActivity(intent)
    }
}

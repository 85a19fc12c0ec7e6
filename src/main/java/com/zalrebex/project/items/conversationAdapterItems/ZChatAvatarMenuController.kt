/*
 * Shows a floating avatar menu in its own window above the app and sends its call, video, chat,
 * info and avatar taps to call handling, conversation opening, contact or group info, shared media
 * and profile image screens. configure stores the context. show records the target conversation
 * and contact, builds a ConversationCallManager, creates the window view and animates the panel
 * from the tapped avatar toward the top centre of the screen. hide plays the reverse animation,
 * and only when that ends does removeReactionMenuContainerViewIfNeeded take the view out of the
 * window and clear the per-menu state. A shared lastClickTime drops taps that come less than
 * ANIMATION_DURATION apart.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewAnimationUtils
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.removeFromSuperview
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ContactInfoActivity
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.GroupMembersActivity
import com.zalrebex.project.screens.ProfileImageActivity
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.project.screens.sms.ZChatAvatarMenuContainer
import com.zalrebex.project.screens.sms.ZChatAvatarMenuScreen
import com.zalrebex.project.services.PassCodeController
import com.zalrebex.project.utils.ProjectUtils
import kotlinx.coroutines.runBlocking
import resources.StringRes
import java.io.File
import java.lang.ref.WeakReference
import kotlin.math.hypot

/**
 * This singleton manages one avatar menu overlay at a time. Conversation and contact are held
 * weakly; they and the call manager are cleared when the menu is removed.
 */
object ZChatAvatarMenuController {

    /**
     * Tag for the log lines written when adding or removing the overlay window fails.
     */
    private val TAG = "ZChatAvatarMenuController"

    /**
     * Sets both the length of the show and hide animations and the minimum gap in milliseconds
     * between accepted taps; a tap at 1000 ms followed by one at 1250 ms drops the second, since
     * 250 < 300.
     */
    private const val ANIMATION_DURATION: Long = 300
    /**
     * Turned on when building the view begins and off by every removal, so outside code can check
     * whether a menu is up.
     */
    var isMenuCreated = false

    /**
     * Top-left corner of the panel worked out from the tapped avatar; the show animation starts
     * here and the hide animation returns here.
     */
    private var positionX = 0
    private var positionY = 0

    /**
     * The full-screen overlay root. While it is set, show does nothing; while it is null, hide
     * does nothing.
     */
    internal var containerView: ZChatAvatarMenuScreen? = null
    /**
     * Elapsed-realtime time of the last accepted show or hide; reset to 0 on removal so the next
     * show is not throttled.
     */
    private var lastClickTime = 0L
    /**
     * Used to build the view, look up the window manager and start activities; if the referent is
     * gone, no view is built and activity starts are skipped through the safe calls.
     */
    internal var context: WeakReference<Context>? = null
    private var conversation: WeakReference<Conversation?>? = null
    private var contact: WeakReference<Contact?>? = null
    /**
     * Rebuilt on each show with the same conversation and contact; the call and video buttons
     * delegate to it.
     */
    private var conversationCallManager: ConversationCallManager? = null

    /**
     * Must run before show, or showWithAnimation finds no context and builds nothing; it does not
     * affect a menu already on screen.
     */
    fun configure(
        context: WeakReference<Context>,
    ) {
        this.context = context
    }

    /**
     * Removes the overlay at once, with no animation, and clears per-menu state; the stored
     * context is kept.
     */
    fun reset() {
        removeReactionMenuContainerViewIfNeeded()
    }

    /**
     * parentPositions holds the x and y of the tapped avatar; with the default zero array the
     * panel starts at (-WIDTH/2, -WIDTH/2). Either target may be null, and the click handlers
     * branch on which one is present.
     */
    fun show(
        conversation: Conversation?,
        parentPositions: IntArray = IntArray(2),
        contact: Contact? = null
    ) {
        // The throttle is checked before the containerView test, so a tap within 300 ms of the
        // last accepted one is dropped even when no menu is shown.
        if (SystemClock.elapsedRealtime() - lastClickTime < ANIMATION_DURATION) return
        lastClickTime = SystemClock.elapsedRealtime()
        // Only one menu at a time; a second show while the overlay exists keeps the first menu and
        // its targets.
        if (containerView != null) return
        this.conversation = WeakReference(conversation)
        this.contact = WeakReference(contact)

        // If the context has been collected, the manager receives null.
        this.conversationCallManager = ConversationCallManager(context?.get(), conversation, contact)
        showWithAnimation( parentPositions)
    }

    fun hide() {
        if (containerView == null) return
        // Unlike show, the null check comes first, so hiding with no menu on screen does not use
        // up the throttle window.
        if (SystemClock.elapsedRealtime() - lastClickTime < ANIMATION_DURATION) return
        lastClickTime = SystemClock.elapsedRealtime()
        // Removal and clearing happen at the end of the animation, so the click handlers that call
        // hide can still read conversation, contact and conversationCallManager right after it.
        hideWithAnimation()
    }

    fun onCallButtonClick() {
        // The same throttle check as in hide, so a throttled tap neither closes the menu nor
        // starts a call.
        if (SystemClock.elapsedRealtime() - lastClickTime < ANIMATION_DURATION) return
        hide()
        conversationCallManager?.callMenuClick(false)
    }

    fun onVideoButtonClick() {
        if (SystemClock.elapsedRealtime() - lastClickTime < ANIMATION_DURATION) return
        hide()
        conversationCallManager?.videoCallMenuClick()
    }

    /**
     * A group conversation opens by its jid; a one-to-one conversation goes through
     * checkHideConversation with its contact number; with no conversation, the stored contact's
     * first number is used.
     */
    fun onChatButtonClick() {
        if (SystemClock.elapsedRealtime() - lastClickTime < ANIMATION_DURATION) return
        hide()

        val conv = conversation?.get()
        if (conv != null && conv.isGroup) {
            ConversationManager.openConversationWithJid(
                conv.conversationJid,
                null,
                MainActivity.getInstance()?.get(),
                true,
                null,
                null,
                null,
            )
        } else if (conv != null) {
            checkHideConversation(conv.getContactNumber())
        } else {
            openConversationByContact(contact?.get())
        }
    }

    /**
     * Routing: no conversation leads to contact info from the contact; a group leads to the
     * members screen; a personal conversation leads to shared media; any other conversation leads
     * to contact info built from the conversation.
     */
    fun onInfoButtonClick() {
        if (SystemClock.elapsedRealtime() - lastClickTime < ANIMATION_DURATION) return
        hide()

        val conv = conversation?.get()

        if (conv == null) {
            openContactInfoByContact()
        } else {
            if (conv.isGroup) {
                openGroupInfo()
            } else if (conv.isPersonal) {
                openPersonalSharedMedia()
            } else {
                openContactInfoByConversation()
            }
        }
    }

    /**
     * Uses the conversation passed in, not the stored one. The contact is the stored one, or else
     * the first contact of the conversation's number. Branch order matters: the group check runs
     * first and the Zangi-contact path is the fallback.
     */
    fun onAvatarClick(conversation: Conversation?) {
        if (SystemClock.elapsedRealtime() - lastClickTime < ANIMATION_DURATION) return
        hide()

        val cont = contact?.get() ?: conversation?.contactNumber?.firstContact
        if (conversation != null && conversation.isGroup) {
            openProfileImageActivityForGroup(conversation)
        } else if (cont?.identifire == "") {
            openProfileImageActivityForNotAddedZangiContact(conversation)
        } else if (
            conversation == null && (cont == null || !cont.isInternal)
        ) {
            openProfileImageActivityForNativeContact(cont)
        } else {
            openProfileImageActivityForZangiContact(cont)
        }
    }

    /**
     * runBlocking holds the calling thread until the repository call returns. The number is
     * converted to E.164 without the plus sign, using the current zip code; if that conversion
     * gives null, an invalid-number toast is shown and nothing opens.
     */
    private fun checkHideConversation(number: ContactNumber?) {
        val isEnable = runBlocking {
            PassCodeController.conversationConfRepository.isEnableCode()
        }
        val conversationJid =
            ZangiEngineUtils.getE164WithoutPlus(number?.number, ZangiEngineUtils.getZipCode(), false)
        if (conversationJid == null) {
            BaseScreen.showCustomToast(context?.get(), StringRes.invalid_number)
            return
        }

        val isHidden = StorageService.getConversationItemByChat(conversationJid)?.conversationJid
        // The conversation opens with the original ContactNumber, not the converted jid.
        openConversationWithContactNumber(number)
    }

    /**
     * If personal messages are disabled and the number's full number contains the registered user
     * id, only a toast is shown. Otherwise the conversation opens by number, passing the email as
     * the second jid when it is non-empty, and then finishActivity(true) runs.
     */
    internal fun openConversationWithContactNumber(number: ContactNumber?) {
        if (!Constants.IS_PERSONAL_MESSAGES_ENABLED && number?.fullNumber?.contains(ZangiEngineUtils.getCurrentRegisteredUserId()) == true) {
            BaseScreen.showCustomToast(
                context?.get(),
                StringRes.same_number_as_registered_chat
            )
        } else {
            val jid = number?.number

            val jidForOpenConversation =
                if (!TextUtils.isEmpty(number?.email)) number?.email else null;
            ConversationManager.openConversationWithJid(
                jid,
                jidForOpenConversation,
                MainActivity.getInstance()?.get(),
                false,
                null,
                null,
                null,
            )
            ConversationManager.finishActivity(true)
        }
    }

    /**
     * Does nothing for a null contact or an empty Zangi number list, and shows a toast for the
     * user's own contact; otherwise the first Zangi number is used.
     */
    private fun openConversationByContact(contact: Contact?) {
        if (contact == null) return
        val numbers = contact.onlyZangiNumbersList
        if(contact.isMe){
            BaseScreen.showCustomToast(
                MainApplication.mainContext,
                MainApplication.mainContext.getString(StringRes.you_are_already_in_this_chat)
            )
        }else{
            if (numbers.size == 1) {
                checkHideConversation(numbers[0])
            }else if (numbers.isNotEmpty()) {
                checkHideConversation(numbers[0])
            }
        }
    }

    /**
     * Opens the viewer only when the avatar file exists, is non-empty and the contact yields a
     * bitmap; the bitmap, the path and ppUriSuffix go along as extras.
     */
    private fun openProfileImageActivityForNativeContact(contact: Contact?) {
        val picPath =
            ZangiProfileServiceImpl.getInstance()
                .getProfileNativeContactAvatarDir(contact?.avatarUri?.path ?: "")

        val file = File(picPath)
        if (file.exists() && file.length() > 0) {
            val intent = Intent(context?.get(), ProfileImageActivity::class.java)
            // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("HAS_DELETE_BUTTON_AND_TAKE_PHOTO_BUTTON", true)
            val bitmap = contact?.getAvatar(0)
            if (bitmap != null) {
                intent.putExtra("PROFILE_IMAGE_NATIVE_CONTACT_BITMAP", bitmap)
                intent.putExtra("PROFILE_IMAGE_NATIVE_CONTACT_PAT", picPath)
                intent.putExtra("FiledUid", contact?.ppUriSuffix)
                context?.get()?.startActivity(intent)
            }
        }
    }

    /**
     * The suffix comes from the contact, or else from the stored conversation's jid; the viewer
     * opens only when that avatar file is non-empty.
     */
    private fun openProfileImageActivityForZangiContact(contact: Contact?) {
        val ppUriSuffix = contact?.ppUriSuffix ?: conversation?.get()?.conversationJid

        val picPath =
            ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(ppUriSuffix)
        val file = File(picPath)
        if (file.exists() && file.length() > 0) {
            val intent = Intent(context?.get(), ProfileImageActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("HAS_DELETE_BUTTON_AND_TAKE_PHOTO_BUTTON", true)
            intent.putExtra("FiledUid", ppUriSuffix)
            context?.get()?.startActivity(intent)
        }
    }

    /**
     * Builds the path as GROUP_CHAT_DIR + jid + "/avatar.png" and, unlike the other viewer paths,
     * passes that full path as FiledUid.
     */
    private fun openProfileImageActivityForGroup(conversation: Conversation?) {
        val path =
            PathManager.GROUP_CHAT_DIR + conversation?.conversationJid + "/avatar.png"
        val file = File(path)
        if (file.exists() && file.length() > 0) {
            val intent = Intent(context?.get(), ProfileImageActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("HAS_DELETE_BUTTON_AND_TAKE_PHOTO_BUTTON", true)
            intent.putExtra("GROUP_PROFILE_PICTURE", true)
            intent.putExtra("FiledUid", path)
            context?.get()?.startActivity(intent)
        }
    }

    /**
     * Takes the conversation's first contact, falling back to the stored contact, and uses that
     * contact's ppUriSuffix for both the lookup and the extra.
     */
    private fun openProfileImageActivityForNotAddedZangiContact(conversation: Conversation?) {
        val ppUriSuffix =
            conversation?.contactNumber?.firstContact
                ?: contact?.get()

        val picPath =
            ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(ppUriSuffix?.ppUriSuffix)
        val file = File(picPath)
        if (file.exists() && file.length() > 0) {
            val intent = Intent(context?.get(), ProfileImageActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("HAS_DELETE_BUTTON_AND_TAKE_PHOTO_BUTTON", true)
            intent.putExtra("FiledUid", ppUriSuffix?.ppUriSuffix)
            context?.get()?.startActivity(intent)
        }
    }

    private fun openContactInfoByConversation() {
        val intent = Intent(context?.get(), ContactInfoActivity::class.java)
        intent.putExtra(
            "IS_OPENED_CONTACT_INFO_PAGE_FROM_CHAT_AVATAR_MENU",
            true,
        )
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // The shared helper fields are filled before startActivity, so they are already set when
        // the new screen starts.
        ContactsManagerHelper.zangiCurrentContact = conversation?.get()?.contactNumber?.firstContact
        ContactsManagerHelper.currentConversation = conversation?.get()
        context?.get()?.startActivity(intent)
    }

    /**
     * Returns when the stored contact is absent or collected; otherwise it fills the shared helper
     * fields and starts contact info with the helper's isRecentInfo value.
     */
    private fun openContactInfoByContact() {
        if (contact?.get() == null) return
        ContactsManagerHelper.zangiCurrentContact = contact?.get()
        ContactsManagerHelper.zangiCurrentContactId = contact?.get()?.identifire
        ContactsManagerHelper.currentConversation = conversation?.get()
        AbstractZangiActivity.startContactInfoACtivity(
            context?.get(),
            ContactsManagerHelper.isRecentInfo,
        )
    }

    /**
     * With the default argument, the conversation jid is the single number passed to the shared
     * media screen.
     */
    private fun openPersonalSharedMedia(from: String = "") {
        val numbers = if (from == "") {
            arrayOf(conversation?.get()?.conversationJid!!)
        } else {
            arrayOf(from)
        }
        ContactsManagerHelper.currentConversation = conversation?.get()
        val intent = Intent(context?.get(), SharedMediaActivity::class.java)
        intent.putExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA, numbers)
        intent.putExtra("IS_OPENED_CONTACT_INFO_PAGE_FROM_CHAT_AVATAR_MENU", true)
        context?.get()?.startActivity(intent)
    }

    /**
     * Passes the group jid as an extra and also sets it as RoomManager's current conversation
     * before starting the members screen.
     */
    private fun openGroupInfo() {
        val intent = Intent(context?.get(), GroupMembersActivity::class.java)
        val groupJid: String? = conversation?.get()?.conversationJid
        intent.putExtra("com.zalrebex.dial.CURRENT_CONVERSATION", groupJid)
        RoomManager.setConversation(conversation?.get())
        intent.putExtra("ABC", "FROM_CONVERSATION_ACTIVITY")
        intent.putExtra(
            "IS_OPENED_CONTACT_INFO_PAGE_FROM_CHAT_AVATAR_MENU",
            true,
        )
        context?.get()?.startActivity(intent)
    }


    /**
     * After a 20 ms delay the view takes focus. If the input method is currently accepting text,
     * the keyboard is shown implicitly; otherwise it is toggled in forced mode. Null arguments
     * return at once.
     */
    fun showForceKeypad(activity: Activity?, view: View?) {
        if (activity == null) return
        if (view == null) return
        view.postDelayed(
            {
                val imm: InputMethodManager =
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                view.requestFocus()
                if (imm.isAcceptingText) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                } else {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                }
            },
            20,
        )

    }

    /**
     * Returns when a view already exists or the context is gone. A tap at (500, 800) gives
     * positionX = 500 - WIDTH/2 and positionY = 800 - WIDTH/2, so the panel is centred on the tap.
     */
    private fun createMenuContainerViewIfNeeded(
        parentPositions: IntArray,
    ) {
        if (containerView != null) return
        val contextRef = context?.get() ?: return

        // This flag is set before the view is built; if adding or configuring it below throws,
        // the menu is removed and the flag cleared.
        isMenuCreated = true
        positionY = parentPositions[1] - ZChatAvatarMenuContainer.WIDTH / 2
        positionX = parentPositions[0] - ZChatAvatarMenuContainer.WIDTH / 2

        containerView = ZChatAvatarMenuScreen(contextRef)
        val isForPersonal = conversation?.get()?.isPersonal == true

        val isForGroup = conversation?.get()?.isGroup == true

        var isEnableCallButton = true
        var isEnableVideoButton = true
        var isEnableChatButton = true

        // Groups have no video call; other chats allow calls and chat only for internal contacts
        if (isForGroup) {
            // For groups, calls are turned off only when the conversation is also personal.
            isEnableCallButton = !isForPersonal
            isEnableVideoButton = false
        } else {
            // Chat is on when there is no contact or the contact is internal; calls and video are
            // on only when chat is on and the conversation is not personal, and off in every other
            // case.
            isEnableChatButton = contact?.get() == null || (contact?.get()?.isInternal ?: false)
            if (isEnableChatButton && !isForPersonal) {
                isEnableVideoButton = true
                isEnableCallButton = true
            } else if (!isForPersonal) {
                isEnableVideoButton = false
                isEnableCallButton = false
            } else {
                isEnableVideoButton = false
                isEnableCallButton = false
            }
        }

        containerView?.chatContainer?.setEnableButton(containerView?.chatContainer?.videoButton, isEnableVideoButton)
        containerView?.chatContainer?.setEnableButton(containerView?.chatContainer?.callButton, isEnableCallButton)
        containerView?.chatContainer?.setEnableButton(containerView?.chatContainer?.chatButton, isEnableChatButton)

        // Starting at 0.1 matches the first frame of the show animation, so the panel does not
        // flash at full size.
        containerView?.chatContainer?.scaleX = 0.1f
        containerView?.chatContainer?.scaleY = 0.1f

        // Tapping anywhere on the full-screen root outside the panel closes the menu.
        containerView?.setOnClickListener {
            hide()
        }

        // A full-screen translucent panel window; FLAG_NOT_FOCUSABLE keeps key input and the
        // keyboard with the window underneath.
        val windowManager = contextRef.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        val layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        layoutParams.gravity = Gravity.TOP
        try {
            windowManager?.addView(containerView, layoutParams)
            // configure and positioning run only after addView succeeds; any exception here is
            // logged and the half-built menu is removed.
            containerView?.configure(conversation?.get(), contact?.get())

            containerView?.chatContainer?.x = positionX.toFloat()
            containerView?.chatContainer?.y = positionY.toFloat()
        } catch (e: Exception){
            Log.e(TAG, e.message)
            removeReactionMenuContainerViewIfNeeded()
        }
    }

    /**
     * Hides and detaches the view, removes it from the window, then clears every per-menu field so
     * the next show starts fresh. It is safe to run when nothing is shown.
     */
    internal fun removeReactionMenuContainerViewIfNeeded() {
        isMenuCreated = false
        containerView?.visibility = View.GONE
        containerView?.removeFromSuperview()
        // If the context is gone, removeView is skipped, but the fields below are still cleared.
        val windowManager = context?.get()?.getSystemService(Context.WINDOW_SERVICE) as WindowManager?

        if (containerView != null && windowManager != null) {
            try {
                windowManager.removeView(containerView)
            }catch (e: Exception){
                Log.e(TAG, e.message)
            }
        }

        containerView = null
        contact = null
        conversation = null
        conversationCallManager = null
        lastClickTime = 0
    }

    /**
     * Over 300 ms, fades the root from 0 to 1, scales the panel from 0.1 to 1 and moves it from
     * the tap point to x = screenWidth/2 - WIDTH/2 and y = 160 dp. On a 1080-pixel-wide screen, x
     * = 540 - WIDTH/2.
     */
    private fun showWithAnimation(
        parentPositions: IntArray,
    ) {
        // Returns before any view is built when the context is gone.
        val contextRef = context?.get() ?: return

        createMenuContainerViewIfNeeded( parentPositions)

        val animatorSet = AnimatorSet()
        animatorSet.duration = ANIMATION_DURATION

        val alphaAnimator = ObjectAnimator.ofFloat(containerView, "alpha", 0f, 1f)
        val scaleXAnimator = ObjectAnimator.ofFloat(containerView?.chatContainer, "scaleX", 0.1f, 1f)
        val scaleYAnimator = ObjectAnimator.ofFloat(containerView?.chatContainer, "scaleY", 0.1f, 1f)

        val realScreenSize = ProjectUtils.getRealSize(contextRef)
        val animasionPositionX = (realScreenSize[0] / 2f) - ZChatAvatarMenuContainer.WIDTH / 2
        val animasionPositionYTop =  getDp(160f)

        val positionXAnimator = ObjectAnimator.ofFloat(containerView?.chatContainer, "x", animasionPositionX.toFloat())
        val positionYAnimatorTop = ObjectAnimator.ofFloat(containerView?.chatContainer, "y", animasionPositionYTop)

        animatorSet.playTogether(
            alphaAnimator,
            scaleXAnimator,
            scaleYAnimator,
            positionXAnimator,
            positionYAnimatorTop,
        )

        animatorSet.start()

        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            // Sets the final scale to exactly 1 once the animation ends.
            override fun onAnimationEnd(animation: Animator) {
                containerView?.chatContainer?.scaleX = 1f
                containerView?.chatContainer?.scaleY = 1f
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    /**
     * A circular reveal centred in the panel shrinks from radius hypot(width, height) to 0; a
     * 300×400 panel gives centre (150, 200) and radius 500. At the same time the root fades, the
     * panel scales down to 0.1 and it moves back to positionX and positionY. checkNotNull throws
     * when there is no panel; hide calls this only while containerView is set.
     */
    private fun hideWithAnimation() {
        val cx: Int = (checkNotNull(containerView?.chatContainer).width / 2)
        val cy: Int = (checkNotNull(containerView?.chatContainer).height / 2)
        val radius = hypot(checkNotNull(containerView?.chatContainer).width.toDouble(), containerView?.chatContainer!!.height.toDouble()).toFloat()

        val reveal = ViewAnimationUtils.createCircularReveal(
            containerView?.chatContainer,
            cx, cy,
            radius,
            0f
        )

        val animatorSet = AnimatorSet()
        animatorSet.duration = ANIMATION_DURATION

        val alphaAnimator = ObjectAnimator.ofFloat(containerView, "alpha", 1f, 0f)
        val scaleXAnimator = ObjectAnimator.ofFloat(containerView?.chatContainer, "scaleX", 1f, 0.1f)
        val scaleYAnimator = ObjectAnimator.ofFloat(containerView?.chatContainer, "scaleY", 1f, 0.1f)
        val xAnimator = ObjectAnimator.ofFloat(containerView?.chatContainer, "x", positionX.toFloat())
        val yAnimator = ObjectAnimator.ofFloat(containerView?.chatContainer, "y", positionY.toFloat())
        animatorSet.playTogether(
            reveal,
            alphaAnimator,
            scaleXAnimator,
            scaleYAnimator,
            xAnimator,
            yAnimator,
        )
        animatorSet.start()

        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            // Window removal and clearing of the state happen only here, once the hide animation
            // finishes.
            override fun onAnimationEnd(animation: Animator) {
                removeReactionMenuContainerViewIfNeeded()
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
    }
}

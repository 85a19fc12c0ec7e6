/*
 * Builds a "more" tab screen entirely in code as a RelativeLayout. It has a top divider, a
 * vertical scrolling column below it, and a translucent full-screen progress overlay that is added
 * last so it draws above everything else. The column holds an optional share-number block, shown
 * only when Constants.IS_CONTACTS_SEND_TO_SERVER is false. It also holds the account row (avatar,
 * name, subtitle with a small spinner, and a share text button), divider lines, and a RecyclerView
 * that outside code fills. Siblings are positioned by resource ids through RelativeLayout rules,
 * and a separate rule set is used when OrientationManager.isRtl() is true. Both share controls
 * debounce through one shared timestamp, and the private-number share keeps the overlay up until
 * ShareManger calls back.
 */
package com.zalrebex.project.items

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.getTextWithoutDividerIfNeeded
import com.zalrebex.project.core.setTextWithDividerIfNeeded
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.screens.setSafeMarginEnd
import com.zalrebex.project.utils.ShareManger
import com.zalrebex.project.utils.ZProgressBar

class ScreenTabMoreItem(context: Context) : RelativeLayout(context) {
    /**
     * Exposed so callers can attach an adapter; the rows it shows scroll with the header rows
     * inside the outer NestedScrollView.
     */
    var screenRecycler: RecyclerView? = null
    private var rootLinearLayoutItems: LinearLayout? = null
    private var scrollView: NestedScrollView? = null
    private var shareInfoLinerLayout: LinearLayout? = null
    private var descriptionTextView: TextView? = null
    private var shareTextView: TextView? = null
    /**
     * Public so outside code can replace the image in the share-number block.
     */
    var shareAvatarImageView: ImageView? = null
    private var shareImageButton: ImageView? = null
    private var shareInfoRelativeLayout: RelativeLayout? = null
    private var shareNameTextView: TextView? = null
    private var sharePhoneNumberTextView: TextView? = null
    private var shareNumberRelativeLayout: RelativeLayout? = null
    private var lineView: View? = null
    private var userInfoRelativeLayout: RelativeLayout? = null
    private var userDataBottomLine: View? = null
    private var userInfoLinerLayout: LinearLayout? = null
    private var userNameTextView: TextView? = null
    private var userPhoneNumberTextView: TextView? = null
    /**
     * Public so outside code can load the user's own picture over the default avatar drawable.
     */
    var userAvatarImageView: ImageView? = null
    private var myAccountRelativeLayout: RelativeLayout? = null
    private var progressBarDiD: ZProgressBar? = null
    private var didLinerLayout: LinearLayout? = null
    private var progressBar: ZProgressBar? = null
    /**
     * Translucent overlay covering the whole screen, hidden until a private-number share starts;
     * internal so other code in the module can toggle it.
     */
    internal var progressLinerLayout: RelativeLayout? = null
    /**
     * Last accepted tap time in SystemClock.elapsedRealtime() milliseconds; both share listeners
     * read and write it, so a tap on one blocks the other for 1.5 s as well.
     */
    private var mLastClickTime: Long = 0

    /**
     * Order of the three calls sets the z-order of the children: the divider is added first, the
     * scroll view second and the overlay last, so the overlay draws on top when visible.
     */
    init {
        this.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        // Inside this RelativeLayout subclass the bare LayoutParams name resolves to
        // RelativeLayout.LayoutParams, which is why addRule is available on it throughout the
        // class.
        val params = LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT)
        setLayoutParams(params)

        createView()
        createScrollView()
        createProgressLinerLayout()
    }

    /**
     * The scroll view fills the parent but is placed BELOW the divider_line sibling created by
     * createView, so the divider stays fixed while the column scrolls.
     */
    private fun createScrollView() {
        scrollView = NestedScrollView(context)
        val params = android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.BELOW, R.id.divider_line)

        scrollView?.setLayoutParams(params)
        scrollView?.setNestedScrollingEnabled(true)
        scrollView?.setOverScrollMode(View.OVER_SCROLL_NEVER)
        // The column is built and filled before the scroll view itself is attached to this layout.
        createItemsRootLinearLayout()
        this.addView(scrollView)
    }

    /**
     * Rows are appended top to bottom in call order: the share block and its separator when
     * contacts are not sent to the server, then the account row, a separator, and finally the
     * recycler.
     */
    private fun createItemsRootLinearLayout() {
        rootLinearLayoutItems = LinearLayout(context)
        val params = LinearLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT)
        rootLinearLayoutItems?.setLayoutParams(params)
        rootLinearLayoutItems?.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        rootLinearLayoutItems?.orientation = LinearLayout.VERTICAL
        // With splitting disabled, a second finger is delivered to the same child as the first
        // rather than to another row.
        rootLinearLayoutItems?.setMotionEventSplittingEnabled(false)
        // Blocking descendant focus means no row can take focus, so the scroll view never jumps to
        // bring a focused child into view.
        rootLinearLayoutItems?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        if (!Constants.IS_CONTACTS_SEND_TO_SERVER) {
            createShareNumberRelativeLayout()
            // The returned separator is not kept here; only the one under the account row is
            // stored.
            createLinesView()
        }
        createMyAccountRelativeLayout()
        // Keeps a reference to the separator drawn under the account row.
        userDataBottomLine = createLinesView()
        createRecyclerView()

        // Safe to assert non-null because the field was assigned at the top of this method.
        scrollView?.addView(rootLinearLayoutItems!!)
    }

    /**
     * Uses WRAP_CONTENT height with nested scrolling off, so the recycler measures to its content
     * and the outer NestedScrollView does all the scrolling; the id lets other code find it.
     */
    private fun createRecyclerView() {
        screenRecycler = RecyclerView(context)
        screenRecycler?.setId(R.id.screen_tab_recycler)
        val params = LinearLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT)
        screenRecycler?.setLayoutParams(params)
        screenRecycler?.setLayoutManager(LinearLayoutManager(context))
        screenRecycler?.setItemAnimator(DefaultItemAnimator())
        screenRecycler?.setNestedScrollingEnabled(false)
        rootLinearLayoutItems?.addView(screenRecycler)
    }

    /**
     * Creates a thin divider whose height comes from horizontal_line_height, inset at the start by
     * settings_page_left_margin. It is appended to the column immediately and returned so a caller
     * may keep it.
     */
    private fun createLinesView(): View {
        val lineView = View(context)
        val params = LinearLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height))
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        params.marginStart = startMargin
        lineView.layoutParams = params
        lineView.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
        rootLinearLayoutItems?.addView(lineView)
        return lineView
    }

    /**
     * Children are added in the order avatar, info block, share text. The info block's rules name
     * share_text_view and account_icon_id, and those ids are resolved among siblings at layout
     * time, so the share text can be added after the view that refers to it.
     */
    private fun createMyAccountRelativeLayout() {
        myAccountRelativeLayout = RelativeLayout(context)
        myAccountRelativeLayout?.setId(R.id.my_accaunt)
        val params = LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT)
        myAccountRelativeLayout?.setLayoutParams(params)
        myAccountRelativeLayout?.setPadding(context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin), context.resources.getDimensionPixelOffset(R.dimen.settings_page_top_margin),
                context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin), context.resources.getDimensionPixelOffset(R.dimen.settings_page_bottom_margin))

        createUserAvatarImageView()
        createUserInfoRelativeLayout()
        createShareTextView()

        rootLinearLayoutItems?.addView(myAccountRelativeLayout)
    }

    /**
     * Square avatar sized by profile_icon_size_in_settings and cropped to fill. The same margin
     * value is applied both through setSafeMarginEnd and as rightMargin.
     */
    private fun createUserAvatarImageView() {
        userAvatarImageView = ImageView(context)
        userAvatarImageView?.setId(R.id.account_icon_id)

        val params = LayoutParams(context.resources.getDimensionPixelOffset(R.dimen.profile_icon_size_in_settings), context.resources.getDimensionPixelOffset(R.dimen.profile_icon_size_in_settings))
        params.setSafeMarginEnd(context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin))
        params.rightMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)

        userAvatarImageView?.layoutParams = params
        userAvatarImageView?.scaleType = ImageView.ScaleType.CENTER_CROP
        userAvatarImageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_default_contact_avatar))
        myAccountRelativeLayout?.addView(userAvatarImageView)
    }

    /**
     * In LTR, the info block sits between the avatar on its left and the share text on its right,
     * with a 16 dp gap. In RTL, it starts right of the share text (which is pinned to the parent's
     * left) and its right edge is aligned to the avatar's right edge. In both cases it is
     * top-aligned with 12 dp added to the top margin.
     */
    private fun createUserInfoRelativeLayout() {
        userInfoRelativeLayout = RelativeLayout(context)
        userInfoRelativeLayout?.setId(R.id.user_info_relative_layout_id)

        val params = LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT)
        if (OrientationManager.isRtl()) {
            params.addRule(RelativeLayout.RIGHT_OF, R.id.share_text_view)
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.account_icon_id)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, R.id.account_icon_id)
            params.addRule(RelativeLayout.LEFT_OF, R.id.share_text_view)
            params.rightMargin = getDp(16)
            params.addRule(RelativeLayout.END_OF, R.id.account_icon_id)
        }
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        // Adds 12 dp to the existing top margin rather than replacing it.
        params.topMargin = params.topMargin + getDp(12)

        userInfoRelativeLayout?.layoutParams = params
        createUserInfoLinerLayout()
        myAccountRelativeLayout?.addView(userInfoRelativeLayout)
    }

    /**
     * Vertical column centered inside the info block, holding the name and then the number row.
     * Its right margin is 82 dp in RTL and 56 dp in LTR.
     */
    private fun createUserInfoLinerLayout() {
        userInfoLinerLayout = LinearLayout(context)
        userInfoLinerLayout?.setId(R.id.user_info_Liner_layout_id)
        val params = android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        if (OrientationManager.isRtl()) {
            params.rightMargin = getDp(82)
        } else {
            params.rightMargin = getDp(56)
        }
        userInfoLinerLayout?.layoutParams = params
        userInfoLinerLayout?.orientation = LinearLayout.VERTICAL
        createUserNameTextView()
        createDidLaout()
        userInfoRelativeLayout?.addView(userInfoLinerLayout)
    }

    /**
     * Text size uses COMPLEX_UNIT_DIP rather than sp, so it does not follow the system font-scale
     * setting. Long names stay on one line and are cut with an ellipsis at the end.
     */
    private fun createUserNameTextView() {
        userNameTextView = TextView(context)
        userNameTextView?.id = R.id.account_id
        val params = LinearLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.bottomMargin = getDp(4)

        userNameTextView?.layoutParams = params
        userNameTextView?.text = context.resources.getString(R.string.your_name)
        userNameTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19f)
        userNameTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        userNameTextView?.setSingleLine(true)
        userNameTextView?.ellipsize = TextUtils.TruncateAt.END
        userInfoLinerLayout?.addView(userNameTextView)
    }

    private fun createUserPhoneNumberTextView() {
        userPhoneNumberTextView = TextView(context)
        val params = LinearLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT)

        userPhoneNumberTextView?.layoutParams = params
        userPhoneNumberTextView?.setId(R.id.account)
        userPhoneNumberTextView?.text = "15555550100"
        userPhoneNumberTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        userPhoneNumberTextView?.setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
        userPhoneNumberTextView?.setSingleLine(true)
        didLinerLayout?.addView(userPhoneNumberTextView)
    }

    /**
     * Rewrites the subtitle under the name and toggles a premium icon drawn at the end side of the
     * name. isPremiumUser() is evaluated separately for the text and for the icon.
     */
    fun configurePremiumIfNeeded() {
        userPhoneNumberTextView?.text = if (isPremiumUser()) {
            context.resources.getString(R.string.premium_account_text).toString()
        } else {
            context.resources.getString(R.string.your_profile).toString()
        }
        if (isPremiumUser()) {
            // The relative variant puts the icon at the end of the text, so it follows the layout
            // direction. The 6 dp padding separates the icon from the name, and the else branch
            // clears both the icon and the padding.
            userNameTextView?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_premium_user_icon, 0)
            userNameTextView?.compoundDrawablePadding = getDp(6)
        } else {
            userNameTextView?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            userNameTextView?.compoundDrawablePadding = 0
        }
    }

    /**
     * Horizontal row with the number text followed by a small spinner. It is appended to
     * userInfoLinerLayout, so that column must already exist, as it does when this is called from
     * createUserInfoLinerLayout.
     */
    fun createDidLaout() {
        didLinerLayout = LinearLayout(context)
        val params = LinearLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_VERTICAL
        didLinerLayout?.layoutParams = params
        didLinerLayout?.orientation = LinearLayout.HORIZONTAL
        createUserPhoneNumberTextView()
        createProgressBar()
        userInfoLinerLayout?.addView(didLinerLayout)
    }

    /**
     * A 13 dp square spinner, visible from creation, with an 18 dp right margin, placed after the
     * number text in the same row.
     */
    fun createProgressBar() {
        progressBarDiD = ZProgressBar(context)
        progressBarDiD?.id = R.id.progress_did
        val params = LinearLayout.LayoutParams(getDp(13), getDp(13))
        params.gravity = Gravity.END
        progressBarDiD?.visibility = View.VISIBLE
        params.setMargins(0, 0, getDp(18), 0)
        progressBarDiD?.layoutParams = params
        didLinerLayout?.addView(progressBarDiD)
    }

    /**
     * Centers a default-sized spinner inside the overlay; progressLinerLayout must already be
     * assigned, which createProgressLinerLayout does before calling this.
     */
    private fun createProgresBar() {
        progressBar = ZProgressBar(context).apply {
            val p = LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT)
            p.addRule(RelativeLayout.CENTER_IN_PARENT)

            layoutParams = p
        }
        progressLinerLayout?.addView(progressBar)
    }

    /**
     * Full-size gray translucent layer that starts GONE. Being clickable, it consumes taps while
     * visible, so the views beneath cannot be pressed during a share.
     */
    fun createProgressLinerLayout() {
        progressLinerLayout = RelativeLayout(context).apply {
            id = R.id.log_upload_progress
            val params = LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT)
            layoutParams = params
            setBackgroundColor(ContextCompat.getColor(context, R.color.color_gray_trans))
            isClickable = true
            visibility = View.GONE
        }
        createProgresBar()
        this.addView(progressLinerLayout)
    }

    /**
     * Thin top divider whose divider_line id is the anchor the scroll view is placed below.
     */
    fun createView() {
        lineView = View(context).apply {
            id = R.id.divider_line
            val params = LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height))
            layoutParams = params
            setBackgroundColor(ContextCompat.getColor(context, R.color.tab_stroce_color))
        }
        this.addView(lineView)
    }

    /**
     * The share-number block starts hidden and uses the same padding as the account row. Its
     * children are added in order: avatar, share button, info, then description. The description's
     * BELOW rule needs shareInfoRelativeLayout to exist already, and this order guarantees it.
     */
    private fun createShareNumberRelativeLayout() {
        shareNumberRelativeLayout = RelativeLayout(context).apply {
            visibility = View.GONE
            val params = LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT)
            layoutParams = params
            setPadding(context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin), context.resources.getDimensionPixelOffset(R.dimen.settings_page_top_margin),
                    context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin), context.resources.getDimensionPixelOffset(R.dimen.settings_page_bottom_margin))
        }
        createShareAvatarImageView()
        createShareImageButton()
        createShareInfoRelativeLayout()
        createDescriptionTextView()

        rootLinearLayoutItems?.addView(shareNumberRelativeLayout)
    }

    /**
     * Pinned to the parent's right edge in LTR and its left edge in RTL. It shows literal text
     * with the share icon drawn above it, and tapping it shares an invitation message.
     */
    private fun createShareTextView() {
        shareTextView = TextView(context).apply {
            id = R.id.share_text_view
            val params = LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT)
            if (OrientationManager.isRtl()) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
            layoutParams = params
            text = "Share Your\nDial number"
            setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_share_button_in_profile, 0, 0)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            setTextColor(ContextCompat.getColor(context, R.color.registration_page_text_color))
            setOnClickListener {
                // ignore repeated taps within 1.5 s
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500L) {
                    return@setOnClickListener
                }
                // The timestamp is updated only on accepted taps. For example, with a last
                // accepted tap at 10000 ms, a tap at 11200 (1200 later) is ignored and leaves
                // 10000 stored, while a tap at 11600 (1600 later) passes.
                mLastClickTime = SystemClock.elapsedRealtime()

                // Builds a text-type message whose body is the invitation_email_text template
                // formatted with AppUserManager.userNumber as its argument, using the default
                // locale of java.lang.String.format.
                val message = ZangiMessage().apply {
                    messageType = MessageType.text
                    val msgTemplate = context.getString(R.string.invitation_email_text)
                    msg = java.lang.String.format(msgTemplate, AppUserManager.userNumber)
                }

                ShareManger.share(message, context)
            }
        }
        myAccountRelativeLayout?.addView(shareTextView)
    }

    /**
     * Positioned 19 dp from the top, matching the share avatar. It is pinned right in LTR; in RTL
     * it is pinned left and also placed END_OF the share info block.
     */
    private fun createShareImageButton() {
        shareImageButton = ImageView(context)
        shareImageButton?.id = R.id.shared_button_in_screen_tab_more_id
        val params = LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT)
        if (OrientationManager.isRtl()) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            params.addRule(RelativeLayout.END_OF, R.id.user_info_relative_layout_id)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        params.topMargin = getDp(19)
        shareImageButton?.setBackgroundResource(R.drawable.ic_share_button_in_profile)
        shareImageButton?.layoutParams = params

        shareImageButton?.setOnClickListener {
            // ignore repeated taps within 1.5 s
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1500L) {
                return@setOnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()

            // The overlay is shown before the share starts and stays up, swallowing taps, until
            // ShareManger runs the completion lambda that hides it.
            progressLinerLayout?.visibility = View.VISIBLE

            val sharingText = context.resources.getString(R.string.share_in_profile_text)
            // The number is read back from the displayed text through
            // getTextWithoutDividerIfNeeded, the counterpart of the setter used when the text was
            // filled. If the view is null, an empty string is passed instead.
            val phoneNumber = sharePhoneNumberTextView?.let { getTextWithoutDividerIfNeeded(it) }?.toString() ?: ""
            ShareManger.sharePrivateNumber(sharingText, phoneNumber, context) {
                progressLinerLayout?.visibility = View.GONE
            }
        }
        shareNumberRelativeLayout?.addView(shareImageButton)
    }

    /**
     * Hidden at creation. In LTR it sits right of the share avatar; in RTL it sits right of the
     * share button, with its right edge aligned to the avatar and 8 dp on the left. It is
     * top-aligned with 12 dp added to the top margin.
     */
    private fun createShareInfoRelativeLayout() {
        shareInfoRelativeLayout = RelativeLayout(context).apply {
            id = R.id.share_info_relative_layout_id
            visibility = View.GONE
            val params = android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT)
            if (OrientationManager.isRtl()) {
                params.addRule(RelativeLayout.RIGHT_OF, R.id.shared_button_in_screen_tab_more_id)
                params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.share_avatar_image_view_id)
                params.leftMargin = getDp(8)
            } else {
                params.addRule(RelativeLayout.RIGHT_OF, R.id.share_avatar_image_view_id)
                params.addRule(RelativeLayout.END_OF, R.id.share_avatar_image_view_id)
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP)

            params.topMargin += getDp(12)
            layoutParams = params
        }
        createShareInfoLinerLayout()
        shareNumberRelativeLayout?.addView(shareInfoRelativeLayout)
    }

    /**
     * Hidden at creation, independently of its hidden parent, so both must be made visible for the
     * block to show. It holds the label and then the number, with a right margin of 82 dp in RTL
     * and 48 dp in LTR.
     */
    private fun createShareInfoLinerLayout() {
        shareInfoLinerLayout = LinearLayout(context)
        shareInfoLinerLayout?.id = R.id.share_info_Liner_layout_id
        shareInfoLinerLayout?.visibility = View.GONE
        val params = android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        if (OrientationManager.isRtl()) {
            params.rightMargin = getDp(82)
        } else {
            params.rightMargin = getDp(48)
        }
        shareInfoLinerLayout?.layoutParams = params
        shareInfoLinerLayout?.orientation = LinearLayout.VERTICAL
        createShareNameTextView()
        createSharePhoneNumberTextView()
        shareInfoRelativeLayout?.addView(shareInfoLinerLayout)
    }

    /**
     * A bold label that may wrap, with its width set to 16 ems.
     */
    private fun createShareNameTextView() {
        shareNameTextView = TextView(context).apply {
            id = R.id.share_name_text_view_id
            val params = LinearLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.bottomMargin = getDp(4)
            layoutParams = params
            text = context.resources.getString(R.string.your_zangi_private_text)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
            setSingleLine(false)
            setEms(16)
            typeface = Typeface.DEFAULT_BOLD
        }
        shareInfoLinerLayout?.addView(shareNameTextView)
    }

    /**
     * The number is set through setTextWithDividerIfNeeded, and the share button strips it again
     * before sending. It is shown at 24 dp on a single line.
     */
    @SuppressLint("SetTextI18n")
    private fun createSharePhoneNumberTextView() {
        sharePhoneNumberTextView = TextView(context).apply {
            id = R.id.share_phone_number_text_view_id
            val params = LinearLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT)
            layoutParams = params
            setTextWithDividerIfNeeded(this, "15555550100")
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
            setTextColor(ContextCompat.getColor(context, R.color.color_black))
            setSingleLine(true)
        }
        shareInfoLinerLayout?.addView(sharePhoneNumberTextView)
    }

    /**
     * Placed 16 dp below the share info block; the !! requires that block to be created first. The
     * view is attached only when AppUserManager.userEmail is neither null nor empty; otherwise it
     * is built but never added.
     */
    private fun createDescriptionTextView() {
        descriptionTextView = TextView(context).apply {
            id = R.id.share_description_id
            val params = LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.BELOW, shareInfoRelativeLayout!!.id)
            params.topMargin = params.topMargin + getDp(16)

            layoutParams = params
            text = context.resources.getString(R.string.share_in_profile_desctiption_text)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
            setSingleLine(false)
            setEms(26)
        }
        if (!AppUserManager.userEmail.isNullOrEmpty()) {
            shareNumberRelativeLayout?.addView(descriptionTextView)
        }
    }

    /**
     * A 45 dp square cropped icon with a 19 dp top margin, so its top lines up with the share
     * button.
     */
    private fun createShareAvatarImageView() {
        shareAvatarImageView = ImageView(context).apply {
            id = R.id.share_avatar_image_view_id
            val params = LayoutParams(getDp(45), getDp(45))
            params.setSafeMarginEnd(context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin))
            params.topMargin = getDp(19)
            params.rightMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)

            layoutParams = params
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_zangi_number_drawable))
        }
        shareNumberRelativeLayout?.addView(shareAvatarImageView)
    }

    /**
     * Returns false unconditionally, so configurePremiumIfNeeded always takes its non-premium
     * branch.
     */
    fun isPremiumUser(): Boolean {
        return false
    }
}

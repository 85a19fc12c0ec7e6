/*
 * Builds a PIN-entry screen entirely in code as a FrameLayout: a title, two info texts, a
 * four-digit numeric field, a round timer, audio, email and resend buttons, a change-number text,
 * and three hidden messages whose link words open a URI. All children are created and added once
 * in init, and after that they are only repositioned. onMeasure computes the heights of the
 * wrapping texts with StaticLayout and stores them in fields that onLayout reads to stack the
 * children top to bottom, each centered horizontally. onLayout picks the arrangement from the
 * current visibility of the timer, buttons and messages, so changing one of those views'
 * visibility moves the others on the next layout pass. After layout, heightView holds a fraction
 * of the vertical space left below the content.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.text.Layout
import android.text.Spanned
import android.text.SpannableString
import android.text.StaticLayout
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import com.zalrebex.project.core.getDp

import res.ColorRes
import res.DrawableRes
import res.IdRes
import res.StringRes
import res.StyleRes

/**
 * Measurement and layout are both handwritten, so the children's own LayoutParams and frame
 * gravity have no effect on where they land; only the coordinates computed in onLayout count.
 */
class EnterPinUI(context: Context) : FrameLayout(context) {
    /**
     * These sizes go through getDp once, at construction. They are then used directly as pixel
     * coordinates, so every offset in onLayout is in the same unit as the bounds passed in.
     */
    val PARENT_TOP_MARGIN = getDp(0)
    val TOP_MARGIN = getDp(15)
    val WIGET_WIDTH = getDp(296)
    val WIGET_HEIGHT = getDp(44)
    val TIMER_TEXT_WIDTH_HEIGHT = getDp(40)
    val VIEW_HEIGHT = getDp(100)

    /**
     * These are starting values only. onMeasure overwrites all four with measured text heights
     * before onLayout reads them in a normal measure-then-layout pass.
     */
    var SUBTITLE_HEIGHT = getDp(70)
    var TOPTITLE_HEIGHT = getDp(60)
    var briliantInfoTextHeight = getDp(60)
    var brilliantBlockedUserInfoTextHeight = getDp(60)

    var changeNumber: TextView? = null
    var audioPinBtn: TextView? = null
    var manyAtters: TextView? = null
    var brilliantInfoText: TextView? = null
    var brilliantBlockedUserInfoText: TextView? = null
    var resendCode: TextView? = null
    var sendEmailBtn: TextView? = null
    var timerText: TextView? = null
    var infoTextSubTitle: TextView? = null
    var infoTextTitleText: TextView? = null
    var titleText: TextView? = null
    var enterPinCode: EditText? = null
    /**
     * Holds the most recent layout built by createLayout. Each call replaces it, and no other
     * method in this class reads it.
     */
    private lateinit var staticLayout : StaticLayout

    /**
     * Reset at the start of every onLayout and set to the bottom edge of the lowest placed
     * content. It is then replaced by a share of the space left below: with a 1600 px view and
     * content ending at 1000 px, portrait gives 600 / 5 = 120 and landscape gives 600 / 8 = 75,
     * truncated toward zero. It can be negative when the content is taller than the view.
     */
    var heightView: Int = 0

    /**
     * Children are added in this order, which fixes their drawing order: later views such as
     * manyAtters draw over earlier ones where their bounds overlap. Every field is assigned here,
     * so the null-safe calls later skip a view only if a caller sets its field to null.
     */
    init {
        createTitle()
        createInfoTitle()
        createInfoNumberText()
        createBrilliantInfoText()
        createBrilliantBlockedUserInfoText()
        createEnterCodeEditText()
        createTimerText()
        createReSendOtpBtn()
        createSendEmailBtn()
        createCreatePinAudio()
        createChakNum()
        createToManyAttems()
    }
  
    /**
     * Lays out the view's full text at the given width with the view's own paint, so the returned
     * height reflects line wrapping; it does not include the TextView's padding. Returns null only
     * for a null view, and in that case callers fall back to a fixed height.
     */
    private fun createLayout(width: Int, textView: TextView?): StaticLayout? {
        if (textView == null) {
            return null
        }
        staticLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(textView.text, 0, textView.text.length, textView.paint, width).build()
        } else {
            // The pre-M constructor is given normal alignment, a line spacing multiplier of 1.0,
            // no extra spacing and no font padding.
            @Suppress("DEPRECATION")
            StaticLayout(textView.text, 0,textView.text.length, textView.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        }
        return staticLayout
    }

    /**
     * Builds the blocked-user message. The plain string is set first, then replaced by a copy
     * whose link substring is clickable. This view shares its id with brilliantInfoText and
     * manyAtters.
     */
    fun createBrilliantBlockedUserInfoText() {
        brilliantBlockedUserInfoText = TextView(context)
        brilliantBlockedUserInfoText?.id = IdRes.to_manyAttemps_textView
        brilliantBlockedUserInfoText?.text = resources.getString(StringRes.blocket_user_pin_text)
        brilliantBlockedUserInfoText?.visibility = GONE
        brilliantBlockedUserInfoText?.setTextColor(ContextCompat.getColor(context, ColorRes.color_black))
        brilliantBlockedUserInfoText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        brilliantBlockedUserInfoText?.gravity = Gravity.CENTER
        // The message must contain linkText. If it does not, indexOf gives -1 and setSpan throws,
        // so the two string resources have to be kept in step. Only the first occurrence of
        // linkText becomes clickable.
        val linkText = resources.getString(StringRes.blocket_user_pin_link)
        val message = resources.getString(StringRes.blocket_user_pin_text)
        val spannableTextTcCon = SpannableString(message)
        // A tap on the span starts a view intent with linkText parsed as a URI, so the link string
        // must itself be a URI that some app can open.
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(linkText)))
            }
        }
        spannableTextTcCon.setSpan(
            clickableSpan,
            message.indexOf(linkText),
            message.indexOf(linkText) + linkText.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        brilliantBlockedUserInfoText?.text = spannableTextTcCon
        // Without LinkMovementMethod, the TextView would not route touches to the ClickableSpan
        // and onClick would never run.
        brilliantBlockedUserInfoText?.movementMethod = LinkMovementMethod.getInstance()
        addView(brilliantBlockedUserInfoText)
    }

    /**
     * Built the same way as createBrilliantBlockedUserInfoText, but with the timeout message and a
     * different link string. The same rule applies: the message must contain linkText.
     */
    fun createBrilliantInfoText() {
        brilliantInfoText = TextView(context)
        brilliantInfoText?.id = IdRes.to_manyAttemps_textView
        brilliantInfoText?.text = resources.getString(StringRes.audio_pin_time_out_text)
        brilliantInfoText?.visibility = GONE
        brilliantInfoText?.setTextColor(ContextCompat.getColor(context, ColorRes.color_black))
        brilliantInfoText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        brilliantInfoText?.gravity = Gravity.CENTER
        val linkText = resources.getString(StringRes.new_briliant_link_for_enter_pin_ui)
        val message = resources.getString(StringRes.audio_pin_time_out_text)
        val spannableTextTcCon = SpannableString(message)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(linkText)))
            }
        }
        spannableTextTcCon.setSpan(
            clickableSpan,
            message.indexOf(linkText),
            message.indexOf(linkText) + linkText.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        brilliantInfoText?.text = spannableTextTcCon
        brilliantInfoText?.movementMethod = LinkMovementMethod.getInstance()
        addView(brilliantInfoText)
    }

    /**
     * Visibility is never changed here, so this view starts visible and onLayout gives it a slot
     * in every arrangement.
     */
    fun createChakNum() {
        changeNumber = TextView(context)
        changeNumber?.id = IdRes.change_number_textview
        changeNumber?.setTextColor(ContextCompat.getColor(context, ColorRes.wl_main_color))
        changeNumber?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        changeNumber?.text = resources.getString(StringRes.change_number)
        changeNumber?.gravity = Gravity.CENTER
        addView(changeNumber)
    }

    /**
     * Starts GONE. Its visibility, together with sendEmailBtn's, decides which stacking block in
     * onLayout applies.
     */
    fun createCreatePinAudio() {
        audioPinBtn = TextView(context)
        audioPinBtn?.id = IdRes.send_audio_pin_btn
        audioPinBtn?.background =
            ContextCompat.getDrawable(context, DrawableRes.reg_continue_btn_shape_selector)
        audioPinBtn?.text = resources.getString(StringRes.verify_number_txt)
        audioPinBtn?.setTextColor(ContextCompat.getColor(context, ColorRes.color_white))
        audioPinBtn?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        audioPinBtn?.gravity = Gravity.CENTER
        audioPinBtn?.visibility = GONE
        addView(audioPinBtn)
    }

    fun createEnterCodeEditText() {
        enterPinCode = EditText(context)
        enterPinCode?.setTextColor(ContextCompat.getColor(context, ColorRes.enter_pin_text_color))
        enterPinCode?.setHintTextColor(ContextCompat.getColor(context, ColorRes.enter_pin_text_color))
        enterPinCode?.id = IdRes.pin_code
        enterPinCode?.gravity = Gravity.CENTER
        enterPinCode?.inputType = InputType.TYPE_CLASS_NUMBER
        // Assigning filters replaces any filters set earlier, so the text is capped at four
        // characters.
        enterPinCode?.filters = arrayOf(InputFilter.LengthFilter(4))
        enterPinCode?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
        addView(enterPinCode)
    }

    /**
     * No text is set here. With empty text, the StaticLayout in onMeasure still has one line, so
     * SUBTITLE_HEIGHT is one line tall rather than zero.
     */
    fun createInfoNumberText() {
        infoTextSubTitle = TextView(context)
        infoTextSubTitle?.id = IdRes.registration_pin_sub_title
        infoTextSubTitle?.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        infoTextSubTitle?.setTextColor(ContextCompat.getColor(context, ColorRes.color_black))
        infoTextSubTitle?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
        addView(infoTextSubTitle)
    }

    /**
     * Also created without text. Its measured height becomes TOPTITLE_HEIGHT, which pushes down
     * everything below the title.
     */
    fun createInfoTitle() {
        infoTextTitleText = TextView(context)
        infoTextTitleText?.id = IdRes.info_text
        infoTextTitleText?.setTextColor(ContextCompat.getColor(context, ColorRes.color_black))
        infoTextTitleText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        infoTextTitleText?.gravity = Gravity.CENTER_HORIZONTAL
        addView(infoTextTitleText)
    }

    /**
     * Starts GONE. Unlike the other buttons, onLayout positions it only when brilliantInfoText is
     * visible and both other buttons are gone. Otherwise it keeps the bounds from its last
     * placement, which are zero until that first happens.
     */
    fun createReSendOtpBtn() {
        resendCode = TextView(context)
        resendCode?.id = IdRes.re_send_otp
        resendCode?.background =
            ContextCompat.getDrawable(context, DrawableRes.reg_continue_btn_shape_selector)
        resendCode?.text = resources.getString(StringRes.resend_otp)
        resendCode?.setTextColor(ContextCompat.getColor(context, ColorRes.color_white))
        resendCode?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        resendCode?.gravity = Gravity.CENTER
        resendCode?.visibility = GONE
        addView(resendCode)
    }

    fun createSendEmailBtn() {
        sendEmailBtn = TextView(context)
        sendEmailBtn?.id = IdRes.send_email_btn
        sendEmailBtn?.background =
            ContextCompat.getDrawable(context, DrawableRes.reg_continue_btn_shape_selector)
        sendEmailBtn?.text = resources.getString(StringRes.email_sign_in)
        sendEmailBtn?.setTextColor(ContextCompat.getColor(context, ColorRes.color_white))
        sendEmailBtn?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        sendEmailBtn?.gravity = Gravity.CENTER
        sendEmailBtn?.visibility = GONE
        addView(sendEmailBtn)
    }

    /**
     * A fixed square of TIMER_TEXT_WIDTH_HEIGHT on a circle background. Its visibility decides
     * whether onLayout leaves room for it above the action buttons.
     */
    fun createTimerText() {
        timerText = TextView(context)
        timerText?.id = IdRes.timer_text
        timerText?.setTextColor(ContextCompat.getColor(context, ColorRes.color_white))
        timerText?.gravity = Gravity.CENTER
        timerText?.visibility = GONE
        timerText?.background = ContextCompat.getDrawable(context, DrawableRes.circle_timer_bg)
        addView(timerText)
    }

    fun createTitle() {
        titleText = TextView(context)
        titleText?.id = IdRes.tit
        titleText?.text = resources.getString(StringRes.title_enter_pin)
        titleText?.setTextColor(ContextCompat.getColor(context, ColorRes.color_black))
        titleText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28f)
        // The style is applied after the color and size, so any color or size the style defines
        // replaces the two values set above.
        TextViewCompat.setTextAppearance(titleText!!, StyleRes.registrationTitleStyle)
        titleText?.gravity = Gravity.CENTER_HORIZONTAL
        addView(titleText)
    }

    /**
     * The too-many-attempts message, built like the other link texts. When visible, it is placed
     * at a fixed top offset regardless of the other views.
     */
    fun createToManyAttems() {
        manyAtters = TextView(context)
        manyAtters?.id = IdRes.to_manyAttemps_textView
        manyAtters?.text = resources.getString(StringRes.audio_pin_limit_message)
        manyAtters?.visibility = GONE
        manyAtters?.setTextColor(ContextCompat.getColor(context, ColorRes.color_black))
        manyAtters?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        manyAtters?.gravity = Gravity.CENTER
        val linkText = resources.getString(StringRes.new_briliant_link_for_enter_pin_ui)
        val message = resources.getString(StringRes.audio_pin_limit_message)
        val spannableTextTcCon = SpannableString(message)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(linkText)))
            }
        }
        spannableTextTcCon.setSpan(
            clickableSpan,
            message.indexOf(linkText),
            message.indexOf(linkText) + linkText.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        manyAtters?.text = spannableTextTcCon
        manyAtters?.movementMethod = LinkMovementMethod.getInstance()
        addView(manyAtters)
    }

    /**
     * Places every child by hand in one column of WIGET_WIDTH whose left edge is (width -
     * WIGET_WIDTH) / 2; for a 1080 px width and an 888 px widget width, that edge is at 96. The
     * visibility checks below run in order, each overwriting positions set by an earlier one, so
     * the last matching block wins.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        heightView = 0
        val height = bottom - top
        val width = right - left

        // The title row is WIGET_HEIGHT plus 5 dp tall. The info title starts a further 5 dp down
        // and is TOPTITLE_HEIGHT plus 5 dp tall.
        titleText?.layout(
            (width - WIGET_WIDTH) / 2,
            0,
            (width - WIGET_WIDTH) / 2 + WIGET_WIDTH,
            WIGET_HEIGHT + getDp(5)
        )

        infoTextTitleText?.layout(
            (width - WIGET_WIDTH) / 2,
            (WIGET_HEIGHT + getDp(5)) + getDp(5),
            (width - WIGET_WIDTH) / 2 + WIGET_WIDTH,
            ((WIGET_HEIGHT + getDp(5)) + getDp(5) + TOPTITLE_HEIGHT + getDp(5))
        )

        // The top of the PIN field is the bottom of the info title plus TOP_MARGIN. This variable
        // is later reused as the top of the button area.
        var editTextTop = (WIGET_HEIGHT + getDp(5) + getDp(5) + TOPTITLE_HEIGHT + getDp(5)) + TOP_MARGIN
        // The field is VIEW_HEIGHT + VIEW_HEIGHT / 3 wide and VIEW_HEIGHT / 2 tall, centered. With
        // VIEW_HEIGHT at 300 px, that is 400 px wide and 150 px tall.
        enterPinCode?.layout(
            (width - VIEW_HEIGHT - (VIEW_HEIGHT / 3)) / 2,
            editTextTop,
            ((width - VIEW_HEIGHT - (VIEW_HEIGHT / 3)) / 2) + VIEW_HEIGHT + (VIEW_HEIGHT / 3),
            editTextTop + VIEW_HEIGHT / 2
        )

        // The subtitle starts 10 dp below the PIN field.
        val topInfoTexSubTitle = editTextTop + (VIEW_HEIGHT / 2) + getDp(10)
        infoTextSubTitle?.layout(
            (width - WIGET_WIDTH) / 2,
            topInfoTexSubTitle,
            ((width - WIGET_WIDTH) / 2) + WIGET_WIDTH,
            topInfoTexSubTitle + SUBTITLE_HEIGHT
        )

        // The timer always gets bounds here, even when it is GONE. A GONE view is not drawn, so
        // only its visibility decides whether the space below is kept for it.
        val widgetTop = (topInfoTexSubTitle + SUBTITLE_HEIGHT) + TOP_MARGIN
        timerText?.layout(
            (width - TIMER_TEXT_WIDTH_HEIGHT) / 2,
            widgetTop,
            ((width - TIMER_TEXT_WIDTH_HEIGHT) / 2) + TIMER_TEXT_WIDTH_HEIGHT,
            widgetTop + TIMER_TEXT_WIDTH_HEIGHT
        )

        // With the timer visible, the button area starts below the timer plus half a TOP_MARGIN,
        // and the change-number text sits above the audio button. However, whenever audioPinBtn
        // and sendEmailBtn are each VISIBLE or GONE, one of the four blocks below re-places
        // changeNumber and resets heightView. So from this branch, only editTextTop carries
        // forward.
        if (timerText?.visibility == VISIBLE) {
            editTextTop =
                (topInfoTexSubTitle + SUBTITLE_HEIGHT) + TOP_MARGIN + TIMER_TEXT_WIDTH_HEIGHT + (TOP_MARGIN / 2)
            changeNumber?.layout(
                (width - WIGET_WIDTH) / 2,
                editTextTop,
                ((width - WIGET_WIDTH) / 2) + WIGET_WIDTH,
                editTextTop + WIGET_HEIGHT
            )
            audioPinBtn?.layout(
                (width - WIGET_WIDTH) / 2,
                editTextTop + WIGET_HEIGHT,
                ((width - WIGET_WIDTH) / 2) + WIGET_WIDTH,
                editTextTop + WIGET_HEIGHT + WIGET_HEIGHT
            )
            heightView = editTextTop + WIGET_HEIGHT + WIGET_HEIGHT
        } else {
            timerText?.visibility
            // The timer terms cancel, leaving the subtitle bottom plus two TOP_MARGINs: with a 15
            // dp margin, the buttons start 30 dp below the subtitle.
            editTextTop =
                ((topInfoTexSubTitle + SUBTITLE_HEIGHT) + TOP_MARGIN + TIMER_TEXT_WIDTH_HEIGHT) + TOP_MARGIN - TIMER_TEXT_WIDTH_HEIGHT
            audioPinBtn?.layout(
                (width - WIGET_WIDTH) / 2,
                editTextTop,
                ((width - WIGET_WIDTH) / 2) + WIGET_WIDTH,
                editTextTop + WIGET_HEIGHT
            )
            changeNumber?.layout(
                (width - WIGET_WIDTH) / 2,
                editTextTop + WIGET_HEIGHT,
                ((width - WIGET_WIDTH) / 2) + WIGET_WIDTH,
                editTextTop + WIGET_HEIGHT + WIGET_HEIGHT
            )
            heightView = editTextTop + WIGET_HEIGHT + WIGET_HEIGHT
        }

        // Both buttons shown: the audio button comes first, then the email button 5 dp lower, then
        // the change-number text 5 dp below the email button's bottom.
        if (audioPinBtn?.visibility == VISIBLE && sendEmailBtn?.visibility == VISIBLE) {
            audioPinBtn?.layout(
                (width - WIGET_WIDTH) / 2,
                editTextTop,
                ((width - WIGET_WIDTH) / 2) + WIGET_WIDTH,
                editTextTop + WIGET_HEIGHT
            )
            sendEmailBtn?.layout(
                (width - WIGET_WIDTH) / 2,
                (editTextTop + WIGET_HEIGHT) + getDp(5),
                ((width - WIGET_WIDTH) / 2) + WIGET_WIDTH,
                ((editTextTop + WIGET_HEIGHT) + (WIGET_HEIGHT) + getDp(5))
            )
            changeNumber?.layout(
                (width - WIGET_WIDTH) / 2,
                ((editTextTop + WIGET_HEIGHT) + (WIGET_HEIGHT) + getDp(10)),
                ((width - WIGET_WIDTH) / 2) + WIGET_WIDTH,
                ((editTextTop + WIGET_HEIGHT) + (WIGET_HEIGHT + WIGET_HEIGHT + getDp(10)))
            )
            heightView = (editTextTop + WIGET_HEIGHT) + (WIGET_HEIGHT + WIGET_HEIGHT + getDp(10))
        }

        // One button shown: it takes the first slot and the change-number text sits 5 dp below it.
        // The next block mirrors this for the email button.
        if (audioPinBtn?.visibility == VISIBLE && sendEmailBtn?.visibility == GONE) {
            audioPinBtn?.layout(
                (width - WIGET_WIDTH) / 2,
                editTextTop,
                ((width - WIGET_WIDTH) / 2) + WIGET_WIDTH,
                editTextTop + WIGET_HEIGHT
            )
            changeNumber?.layout(
                (width - WIGET_WIDTH) / 2,
                (editTextTop + WIGET_HEIGHT) + getDp(5),
                ((width - WIGET_WIDTH) / 2) + WIGET_WIDTH,
                (editTextTop + WIGET_HEIGHT) + (WIGET_HEIGHT) + getDp(5)
            )
            heightView = editTextTop + (WIGET_HEIGHT + WIGET_HEIGHT) + getDp(5)
        }

        if (audioPinBtn?.visibility == GONE && sendEmailBtn?.visibility == VISIBLE) {
            sendEmailBtn?.layout(
                (width - WIGET_WIDTH) / 2,
                editTextTop,
                ((width - WIGET_WIDTH) / 2) + WIGET_WIDTH,
                editTextTop + WIGET_HEIGHT
            )
            changeNumber?.layout(
                (width - WIGET_WIDTH) / 2,
                (editTextTop + WIGET_HEIGHT) + getDp(5),
                ((width - WIGET_WIDTH) / 2) + WIGET_WIDTH,
                (editTextTop + WIGET_HEIGHT) + (WIGET_HEIGHT) + getDp(5)
            )
            heightView = editTextTop + (WIGET_HEIGHT + WIGET_HEIGHT) + getDp(5)
        }

        // No buttons shown: the change-number text moves up into the first slot. The two blocks
        // below can still override this.
        if (audioPinBtn?.visibility == GONE && sendEmailBtn?.visibility == GONE) {

            changeNumber?.layout(
                (width - WIGET_WIDTH) / 2,
                editTextTop,
                ((width - WIGET_WIDTH) / 2) + WIGET_WIDTH,
                editTextTop + WIGET_HEIGHT
            )
            heightView = editTextTop + WIGET_HEIGHT
        }

        // Timeout state. The resend button shares the subtitle's top edge, the message goes 16 dp
        // below the button, and the change-number text goes 5 dp below the message. heightView
        // becomes the change-number text's bottom edge.
        if (audioPinBtn?.visibility == GONE && sendEmailBtn?.visibility == GONE && brilliantInfoText?.visibility == VISIBLE) {
            resendCode?.layout(
                (width - WIGET_WIDTH) / 2,
                ((topInfoTexSubTitle)),
                ((width - WIGET_WIDTH) / 2) + WIGET_WIDTH,
                ((topInfoTexSubTitle) + WIGET_HEIGHT)
            )
            brilliantInfoText?.layout(
                (width - WIGET_WIDTH) / 2,
                ((topInfoTexSubTitle) + WIGET_HEIGHT) + getDp(16),
                ((width - WIGET_WIDTH) / 2) + WIGET_WIDTH,
                ((topInfoTexSubTitle) + WIGET_HEIGHT) + getDp(16) + briliantInfoTextHeight
            )

            changeNumber?.layout(
                (width - WIGET_WIDTH) / 2,
                ((topInfoTexSubTitle) + WIGET_HEIGHT) + getDp(16) + briliantInfoTextHeight + getDp(5),
                ((width - WIGET_WIDTH) / 2) + WIGET_WIDTH,
                ((topInfoTexSubTitle) + WIGET_HEIGHT) + getDp(16) + briliantInfoTextHeight + WIGET_HEIGHT + getDp(5)
            )
            heightView = WIGET_HEIGHT + (topInfoTexSubTitle) + getDp(5) + briliantInfoTextHeight + WIGET_HEIGHT + getDp(16)
        }

        // The blocked state applies only when brilliantInfoText is GONE. If both messages are
        // visible, only the timeout block runs and the blocked message is not repositioned. Here
        // the message goes at the top of the button area, with the change-number text 5 dp below
        // it.
        if (audioPinBtn?.visibility == GONE && sendEmailBtn?.visibility == GONE && brilliantInfoText?.visibility == GONE && brilliantBlockedUserInfoText?.visibility == VISIBLE) {
            brilliantBlockedUserInfoText?.layout(
                (width - WIGET_WIDTH) / 2,
                (editTextTop),
                ((width - WIGET_WIDTH) / 2) + WIGET_WIDTH,
                (editTextTop) + brilliantBlockedUserInfoTextHeight
            )

            changeNumber?.layout(
                (width - WIGET_WIDTH) / 2,
                (editTextTop) + brilliantBlockedUserInfoTextHeight + getDp(5),
                ((width - WIGET_WIDTH) / 2) + WIGET_WIDTH,
                (editTextTop) + brilliantBlockedUserInfoTextHeight + WIGET_HEIGHT + getDp(5)
            )
            heightView = (editTextTop) + brilliantBlockedUserInfoTextHeight + WIGET_HEIGHT + getDp(5)
        }

        // Checked last, so when this message is visible it replaces whatever heightView the
        // earlier blocks set.
        if (this.manyAtters?.visibility == VISIBLE) {

            // The top is TOP_MARGIN + VIEW_HEIGHT from the frame top, and the box is 10 dp taller
            // than the VIEW_HEIGHT * 2 it was measured at. With 15 dp and 100 dp, it spans 115 dp
            // to 325 dp.
            manyAtters!!.layout(
                (width - WIGET_WIDTH) / 2,
                TOP_MARGIN + VIEW_HEIGHT,
                ((width - WIGET_WIDTH) / 2) + WIGET_WIDTH,
                TOP_MARGIN + VIEW_HEIGHT + (VIEW_HEIGHT * 2) + getDp(10)
            )
            heightView = TOP_MARGIN + VIEW_HEIGHT + (VIEW_HEIGHT * 2) + getDp(10)
        }

        // heightView becomes a share of the vertical space left below the content
        heightView = if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            (height - heightView) / 8
        } else {
            (height - heightView) / 5
        }
    }

    /**
     * Measures every child with fixed sizes and records the wrapped heights of the four text
     * blocks in fields that onLayout uses for offsets, so onLayout depends on this having run
     * first. Each height is computed before its child is measured, so the exact spec uses the new
     * value.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        val titleLayout = createLayout(WIGET_WIDTH, infoTextTitleText)
        TOPTITLE_HEIGHT = if (titleLayout != null) {
            titleLayout.height
        } else {
            // The fallback heights apply only when the view field is null, since createLayout
            // returns a layout for any existing view.
            VIEW_HEIGHT / 2
        }

        titleText?.measure(
            MeasureSpec.makeMeasureSpec(WIGET_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY)
        )

        infoTextTitleText?.measure(
            MeasureSpec.makeMeasureSpec(WIGET_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(TOPTITLE_HEIGHT, MeasureSpec.EXACTLY)
        )


        // The PIN field's width is capped at VIEW_HEIGHT here, while onLayout gives it VIEW_HEIGHT
        // + VIEW_HEIGHT / 3.
        enterPinCode?.measure(
            MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(VIEW_HEIGHT / 2, MeasureSpec.EXACTLY)
        )

        val subTitleLayout = createLayout(WIGET_WIDTH, infoTextSubTitle)
        SUBTITLE_HEIGHT = if (subTitleLayout != null) {
            subTitleLayout.height
        } else {
            VIEW_HEIGHT
        }

        infoTextSubTitle?.measure(
            MeasureSpec.makeMeasureSpec(WIGET_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(SUBTITLE_HEIGHT, MeasureSpec.EXACTLY)
        )

        timerText?.measure(
            MeasureSpec.makeMeasureSpec(TIMER_TEXT_WIDTH_HEIGHT, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(TIMER_TEXT_WIDTH_HEIGHT, MeasureSpec.EXACTLY)
        )

        sendEmailBtn?.measure(
            MeasureSpec.makeMeasureSpec(WIGET_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY)
        )

        resendCode?.measure(
            MeasureSpec.makeMeasureSpec(WIGET_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY)
        )

        audioPinBtn?.measure(
            MeasureSpec.makeMeasureSpec(WIGET_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY)
        )

        changeNumber?.measure(
            MeasureSpec.makeMeasureSpec(WIGET_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY)
        )

        // Measured at VIEW_HEIGHT * 2, a fixed height rather than its wrapped text height.
        manyAtters?.measure(
            MeasureSpec.makeMeasureSpec(WIGET_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(VIEW_HEIGHT * 2, MeasureSpec.EXACTLY)
        )

        // Measured even while GONE, so the stored height is ready as soon as the message becomes
        // visible.
        val brilliantInfoLayout = createLayout(WIGET_WIDTH, brilliantInfoText)
        briliantInfoTextHeight = if (brilliantInfoLayout != null) {
            brilliantInfoLayout.height
        } else {
            VIEW_HEIGHT
        }

        brilliantInfoText?.measure(
            MeasureSpec.makeMeasureSpec(WIGET_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(briliantInfoTextHeight, MeasureSpec.EXACTLY)
        )

        val blockedUserInfoLayout = createLayout(WIGET_WIDTH, brilliantBlockedUserInfoText)
        brilliantBlockedUserInfoTextHeight = if (blockedUserInfoLayout != null) {
            blockedUserInfoLayout.height
        } else {
            VIEW_HEIGHT
        }

        brilliantBlockedUserInfoText?.measure(
            MeasureSpec.makeMeasureSpec(WIGET_WIDTH, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(brilliantBlockedUserInfoTextHeight, MeasureSpec.EXACTLY)
        )

        // The frame takes the spec sizes whatever the modes are. Under wrap_content it fills the
        // full size offered, and under an unspecified spec the size given may be zero.
        setMeasuredDimension(widthSize, heightSize)
    }
}

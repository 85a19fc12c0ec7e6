/*
 * Builds a phone-number entry screen entirely in code as a FrameLayout. It holds a title, a
 * subtitle, a country row, code and number fields, a privacy-policy check box with text, and a
 * continue button, plus an email field, a switch text, a floating action button and a send-log
 * button that start hidden. The constructor creates every child once, and each field is non-null
 * afterwards. onMeasure sizes the children with fixed dp specs and rewrites SUB_TITLE_HEIGHT and
 * ACCEPT_TEXT_HEIGHT from the current text. onLayout then stacks the children in a centred 296dp
 * band using those two values, so text changes move the stack only after a new measure pass.
 */
package com.zalrebex.project.screens.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.text.InputType
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.core.widget.TextViewCompat

import com.zalrebex.project.core.getDp
import com.google.android.material.floatingactionbutton.FloatingActionButton

import res.ColorRes
import res.DrawableRes
import res.IdRes
import res.StringRes
import res.StyleRes

class EnterUserIdUI : FrameLayout {

    /**
     * Written only in onLayout while the continue button is visible, so it stays 0 until such a
     * layout pass has run.
     */
    var heightView = 0
    var tvTitle: TextView? = null
    var tvSubTitle: TextView? = null
    var countryName: TextView? = null
    var countryCode: EditText? = null
    var userId: EditText? = null
    var continueBtn: Button? = null
    var privacyPolicyLayout: LinearLayout? = null
    var privacyPolicyCheckBox: CheckBox? = null
    var privacyPolicyTextView: TextView? = null
    var enterUserEmail: EditText? = null
    var switchScreenButton: TextView? = null
    var floatingActionButton: FloatingActionButton? = null
    var sendLogBtn: Button? = null

    /**
     * Top offset of the whole column; at 0dp the title starts at the view's top edge.
     */
    private val VIEW_HEIGHT = 0.getDp()
    private val TOP_MARGIN = 18.getDp()
    /**
     * Width of the centred content band that the title, subtitle, country row and buttons share.
     */
    private val VIEW_WIGHT = 296.getDp()
    /**
     * Row height shared by the title, the country rows, the continue button and the fixed-height
     * measure specs.
     */
    private val WIGET_HEIGHT = 50.getDp()
    /**
     * onMeasure replaces this with the subtitle's wrapped text height, never less than 70dp,
     * before onLayout reads it.
     */
    private var SUB_TITLE_HEIGHT = 70.getDp()
    /**
     * onMeasure replaces this with the policy text's wrapped height plus 10dp; onLayout uses it
     * for the container height and the button offset.
     */
    private var ACCEPT_TEXT_HEIGHT = 70.getDp()

    /**
     * The order matters because createPrivacyPolicyLayout must create the container before its
     * check box and text are added to it. onMeasure dereferences these fields with !!, so every
     * create call has to run before the first measure. The addView order also sets the drawing
     * order, with the hidden views drawn last.
     */
    constructor(context: Context) : super(context) {
        createtitleTextView()
        createSubTitleView()
        createCountryName()
        createCountryCode()
        createUserId()
        createPrivacyPolicyLayout()
        createContinueBtn()
        createUserEmail()
        createSwitchScreenBtn()
        createFloatingActionButton()
        createSendLogBtn()
    }

    private fun createCountryCode() {
        countryCode = EditText(context).apply {
            id = IdRes.country_code
        }
        // The plus icon sits at the start edge. The bottom padding below keeps the background's
        // left padding but zeroes the top and right.
        countryCode?.setCompoundDrawablesWithIntrinsicBounds(DrawableRes.plus_icon, 0, 0, 0)
        countryCode?.maxLines = 1
        countryCode?.minWidth = 50.getDp()
        countryCode?.inputType = InputType.TYPE_CLASS_NUMBER
        countryCode?.hint = context.resources.getString(StringRes.code)
        countryCode?.setTextColor(ContextCompat.getColor(context, ColorRes.registration_page_text_color))
        countryCode?.setHintTextColor(ContextCompat.getColor(context, ColorRes.registration_page_text_color))
        countryCode?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
        countryCode?.setPadding(countryCode?.paddingLeft ?: 0, 0, 0, 10.getDp())
        addView(countryCode)
    }

    private fun createCountryName() {
        val value = TypedValue();
        context.theme.resolveAttribute(android.R.attr.editTextBackground, value, true)
        countryName = TextView(context).apply {
            id = IdRes.country_name
        }
        countryName?.setBackground(ContextCompat.getDrawable(context, DrawableRes.text_view_bottom_line))
        // The arrow must be set here, before the next lines, because they index
        // compoundDrawables[2] with !! and would throw if the right drawable were absent.
        countryName?.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableRes.ic_arrow_right, 0)
        countryName?.maxLines = 1
        countryName?.let { it.gravity = Gravity.START or Gravity.CENTER_VERTICAL }
        // Adds 4dp to both the top and the bottom of the rectangle returned for the arrow's dirty
        // bounds.
        countryName?.compoundDrawables!![2]?.dirtyBounds!!.top += 4.getDp()
        countryName?.compoundDrawables!![2]?.dirtyBounds!!.bottom += 4.getDp()
        countryName?.text = context.resources.getString(StringRes.choose_country)
        countryName?.setTextColor(ContextCompat.getColor(context, ColorRes.registration_page_text_color))
        countryName?.setHintTextColor(ContextCompat.getColor(context, ColorRes.color_black_sub_text_color))
        countryName?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
        addView(countryName)
    }

    /**
     * The lint suppression covers calling setBackgroundTintList on the FloatingActionButton.
     */
    @SuppressLint("RestrictedApi")
    private fun createFloatingActionButton() {
        floatingActionButton = FloatingActionButton(context).apply {
            setBackgroundTintList(
                ColorStateList.valueOf(ContextCompat.getColor(context, ColorRes.wl_main_color)
                ))
        }
        floatingActionButton?.setImageResource(DrawableRes.ic_arrow_forward)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // onLayout never positions this button, so FrameLayout's own layout places it at
        // bottom-end from these params, 90dp above the bottom edge.
        params.gravity = Gravity.END or Gravity.BOTTOM
        params.setMargins(
            16.getDp(),
            16.getDp(),
            16.getDp(),
            90.getDp()
        )
        floatingActionButton?.layoutParams = params
        floatingActionButton?.visibility = View.GONE
        addView(floatingActionButton)
    }

    /**
     * Returns how the view's current text wraps at the given width using the view's paint, and
     * callers read its height. API 23 and later use the builder; older levels use the constructor
     * with normal alignment, a spacing multiplier of 1 and no extra spacing. A null view gives
     * null, and callers then fall back to 70dp.
     */
    private fun createLayout(width : Int, view: TextView?) : StaticLayout? {
        if(view == null) return null
        return if (Build.VERSION.SDK_INT >= 23) {
            StaticLayout.Builder.obtain(view.text, 0, view.text.length, view.paint, width)
                .build()
        } else {
            StaticLayout(
                view.text, 0, view.text.length, view.paint,
                width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false
            )
        }
    }

    private fun createPrivacyPolicyCheckBox() {
        privacyPolicyCheckBox = CheckBox(context)
        // The tint is applied before the box is added. If privacyPolicyLayout were still null, the
        // safe call would drop the box without an error.
        setCheckBoxColor(privacyPolicyCheckBox!!)
        privacyPolicyLayout?.addView(privacyPolicyCheckBox)
    }
    /**
     * The check box is added before the text, so the horizontal LinearLayout puts the text after
     * it. onLayout later overrides the text position anyway.
     */
    private fun createPrivacyPolicyLayout() {
        privacyPolicyLayout = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        privacyPolicyLayout?.layoutParams = params
        createPrivacyPolicyCheckBox()
        createPrivacyPolicyTextView()
        addView(privacyPolicyLayout)
    }

    private fun createPrivacyPolicyTextView() {
        privacyPolicyTextView = TextView(context).apply {
            setTextColor(ContextCompat.getColor(context, ColorRes.registration_page_text_color)) }
        privacyPolicyTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
        // LinkMovementMethod makes clickable spans in the text react to taps. The text itself is
        // not set here, and onMeasure measures whatever it holds at that time.
        privacyPolicyTextView?.setMovementMethod(LinkMovementMethod.getInstance())
        privacyPolicyLayout?.addView(privacyPolicyTextView)
    }

    /**
     * This view is hidden and not placed in onLayout. If shown, FrameLayout positions it from
     * default params at the top-start.
     */
    private fun createSwitchScreenBtn() {
        switchScreenButton = TextView(context).apply {
            id = IdRes.switch_registration_email_or_phone_page
        }
        switchScreenButton?.setTextColor(ContextCompat.getColor(context, ColorRes.registration_switch_button_text_color))
        switchScreenButton?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
        switchScreenButton?.gravity = Gravity.CENTER
        switchScreenButton?.visibility = View.GONE
        addView(switchScreenButton)
    }

    private fun createUserEmail() {
        enterUserEmail = EditText(context).apply {
            id = IdRes.et_text_email
        }
        // The email variation only changes the keyboard and input hints; it does not validate the
        // text.
        enterUserEmail?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        enterUserEmail?.hint = context.resources.getString(StringRes.email)
        enterUserEmail?.setTextColor(ContextCompat.getColor(context, ColorRes.color_black_text_color))
        enterUserEmail?.setHintTextColor(ContextCompat.getColor(context, ColorRes.reg_edit_text_hint_color))
        enterUserEmail?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
        // Hidden like the switch text, and not placed by onLayout, so FrameLayout's default
        // top-start position applies when it is shown.
        enterUserEmail?.visibility = View.GONE
        enterUserEmail?.setPadding(enterUserEmail?.paddingLeft ?: 0, 0, 0, 10.getDp())
        addView(enterUserEmail)
    }

    private fun createUserId() {
        userId = EditText(context).apply {
            id = IdRes.user_id
        }
        // Together with maxLines = 1, a long number is cut with an ellipsis at the end rather than
        // wrapping.
        userId?.ellipsize = TextUtils.TruncateAt.END
        userId?.maxLines = 1
        userId?.inputType = InputType.TYPE_CLASS_NUMBER
        userId?.hint = context.resources.getString(StringRes.enter_phone_number)
        userId?.setTextColor(ContextCompat.getColor(context, ColorRes.registration_page_text_color))
        userId?.setHintTextColor(ContextCompat.getColor(context, ColorRes.reg_edit_text_hint_color))
        userId?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
        userId?.setPadding(userId?.paddingLeft ?: 0, 0, 0, 10.getDp())
        addView(userId)
    }

    fun createContinueBtn() {
        continueBtn = Button(context).apply {
            id = IdRes.continue_btn
        }
        continueBtn?.setBackgroundDrawable(ContextCompat.getDrawable(context, DrawableRes.reg_continue_btn_shape_selector))
        // This button is visible by default, which is the condition onLayout checks before placing
        // it and setting heightView.
        continueBtn?.isEnabled = true
        continueBtn?.text = context.resources.getString(StringRes.continue_txt)
        continueBtn?.setTextColor(ContextCompat.getColor(context, ColorRes.color_white))
        continueBtn?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
        continueBtn?.gravity = Gravity.CENTER
        addView(continueBtn)
    }

    fun createSendLogBtn() {
        sendLogBtn = Button(context).apply {
            id = IdRes.send_log_btn
        }
        sendLogBtn?.setBackgroundDrawable(ContextCompat.getDrawable(context, DrawableRes.reg_continue_btn_shape_selector))
        sendLogBtn?.isEnabled = true
        sendLogBtn?.text = "Send Log"
        sendLogBtn?.setTextColor(ContextCompat.getColor(context, ColorRes.color_white))
        sendLogBtn?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
        sendLogBtn?.gravity = Gravity.CENTER

        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Placed by FrameLayout at top-end through these params, because onLayout does not
        // position it.
        params.gravity = Gravity.END or Gravity.TOP
        params.setMargins(
            16.getDp(),
            0.getDp(),
            16.getDp(),
            16.getDp()
        )
        sendLogBtn?.layoutParams = params
        sendLogBtn?.visibility = View.GONE
        addView(sendLogBtn)
    }


    fun createSubTitleView() {
        tvSubTitle = TextView(context).apply {
            id = IdRes.tv_registration_sub_title
        }
        tvSubTitle?.text = context.resources.getString(StringRes.confirm_country)
        tvSubTitle?.setTextColor(ContextCompat.getColor(context, ColorRes.registration_page_text_color))
        tvSubTitle?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
        tvSubTitle?.gravity = Gravity.CENTER
        addView(tvSubTitle)
    }

    fun createtitleTextView() {
        tvTitle = TextView(context).apply {
            id = IdRes.tv_registration_title
        }
        tvTitle?.text = context.resources.getString(StringRes.your_phone)
        tvTitle?.setTextColor(ContextCompat.getColor(context, ColorRes.color_black))
        tvTitle?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
        tvTitle?.gravity = Gravity.CENTER
        // The style is applied after the size and colour above, so any of those attributes that
        // registrationTitleStyle defines replace the earlier values.
        TextViewCompat.setTextAppearance(tvTitle!!, StyleRes.registrationTitleStyle)
        addView(tvTitle)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // super.onLayout runs first so children this method skips keep FrameLayout's positions.
        // The explicit layout calls below then override the rest.
        super.onLayout(changed, left, top, right, bottom)

        val height = bottom - top
        val width = right - left

        val defHorizontalMargin = 16.getDp()
        val defTopMargin = 16.getDp()

        val contentWidth = VIEW_WIGHT
        // Centres the 296dp band. For example, a 360dp-wide view gives (360 - 296) / 2 = 32dp. A
        // view narrower than 296dp gives a negative left edge.
        val titleLeft = (width - contentWidth)/2


        tvTitle?.layout(titleLeft, VIEW_HEIGHT, titleLeft + contentWidth, VIEW_HEIGHT + WIGET_HEIGHT)
        tvSubTitle?.layout(
            titleLeft, VIEW_HEIGHT  + WIGET_HEIGHT,
            titleLeft + contentWidth, VIEW_HEIGHT + WIGET_HEIGHT + SUB_TITLE_HEIGHT
        )

        // Top of the country row, below the title and the subtitle. With the minimum subtitle
        // height this is 0 + 50 + 70 = 120dp.
        val curTop = VIEW_HEIGHT + WIGET_HEIGHT + SUB_TITLE_HEIGHT

        countryName?.layout(
            titleLeft, curTop,
            titleLeft + contentWidth, curTop + WIGET_HEIGHT
        )

        // The code field takes the first 75dp of the second row. The number field starts at 95dp
        // and ends at 295dp, leaving a 20dp gap between them.
        countryCode?.layout(
            titleLeft, curTop + WIGET_HEIGHT,
            titleLeft + 75.getDp(), curTop + WIGET_HEIGHT * 2
        )

        userId?.layout(
            titleLeft + 95.getDp(), curTop + WIGET_HEIGHT,
            titleLeft + 200.getDp() + 95.getDp(), curTop + WIGET_HEIGHT * 2
        )

        // Starts 10dp below the two country rows. With curTop 120dp this is 230dp, and the
        // container below gets an extra 8dp, so its top is 238dp.
        val policyTop = curTop + WIGET_HEIGHT * 2 + 10.getDp()

        val gravityRight = (width - contentWidth)/2
        // The container spans from 2dp to 306dp inside the band and is ACCEPT_TEXT_HEIGHT tall.
        privacyPolicyLayout?.layout(2.getDp() + gravityRight, 8.getDp() + policyTop, contentWidth + gravityRight + 10.getDp() , policyTop + 8.getDp() + ACCEPT_TEXT_HEIGHT)
        // These coordinates are relative to privacyPolicyLayout, not this view. The 36dp left edge
        // leaves room for the check box, and the text ends at the container's right edge (it is
        // contentWidth + 8dp wide). The call comes after the container's own layout, so it
        // replaces the position the LinearLayout gave the text.
        privacyPolicyTextView?.layout(36.getDp(), 2.getDp(),
            contentWidth + 8.getDp(), ACCEPT_TEXT_HEIGHT)
        // Adds 24dp to the rows and the policy height. With curTop 120dp and an 80dp policy height
        // this is 324dp, 6dp below the container's 318dp bottom.
        val buttonTop = curTop + WIGET_HEIGHT * 2 + ACCEPT_TEXT_HEIGHT + 8.getDp() + 16.getDp()

        // A hidden or gone continue button is neither placed nor used to update heightView.
        if (continueBtn?.visibility == View.VISIBLE) {
            val gravityRight = (width - contentWidth)/2
            continueBtn?.layout(2.getDp() + gravityRight,  buttonTop, contentWidth + gravityRight - 2.getDp(), buttonTop + WIGET_HEIGHT)
            heightView = (height - (curTop + WIGET_HEIGHT * 3 + 10.getDp()))/5
        }

        // When the continue button is visible, heightView becomes one fifth of the height left
        // below its block. For example, with curTop 120dp the block ends at 280dp, so a 640dp-high
        // view gives (640 - 280) / 5 = 72dp. Otherwise heightView keeps its previous value.

    }

    /**
     * super.onMeasure first measures every child under FrameLayout rules. The fixed-spec calls
     * below then re-measure the children that onLayout places by hand.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        val defHorizontalMargin = 16.getDp()

        tvTitle!!.measure(
            MeasureSpec.makeMeasureSpec(VIEW_WIGHT, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))

        (createLayout(VIEW_WIGHT, tvSubTitle)?.height ?: 70.getDp()).let { height ->
            SUB_TITLE_HEIGHT = if (height < 70.getDp()) 70.getDp() else height
        }

        // SUB_TITLE_HEIGHT was just set to the subtitle's wrapped height at 296dp, with a 70dp
        // floor. Text wrapping to 40dp gives 70dp, and text wrapping to 95dp gives 95dp. The view
        // is measured exactly that tall so it matches the slot onLayout gives it.
        tvSubTitle!!.measure(
            MeasureSpec.makeMeasureSpec(VIEW_WIGHT, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(SUB_TITLE_HEIGHT, MeasureSpec.EXACTLY))

        countryName!!.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))

        countryCode!!.measure(
            MeasureSpec.makeMeasureSpec(75.getDp(), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        userId!!.measure(
            MeasureSpec.makeMeasureSpec(200.getDp(), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))

        // The text is wrapped at 306dp and 10dp is added. Text wrapping to 60dp gives 70dp, and a
        // null view gives 70 + 10 = 80dp.
        ACCEPT_TEXT_HEIGHT = (createLayout(
            VIEW_WIGHT + 10.getDp(),
            privacyPolicyTextView
        )?.height ?: 70.getDp()) + 10.getDp()

        privacyPolicyTextView!!.measure(
            MeasureSpec.makeMeasureSpec(VIEW_WIGHT - 10.getDp(), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(ACCEPT_TEXT_HEIGHT, MeasureSpec.EXACTLY)
        )
        // A fixed 294dp-wide, 50dp-high measure; the visible button's final bounds still come from
        // onLayout.
        continueBtn!!.measure(
            MeasureSpec.makeMeasureSpec(VIEW_WIGHT - 2.getDp(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY)
        )

        // The email field may use the whole width minus 16dp rather than the 296dp band.
        enterUserEmail!!.measure(
            MeasureSpec.makeMeasureSpec(width - defHorizontalMargin, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))

        switchScreenButton!!.measure(
            MeasureSpec.makeMeasureSpec(VIEW_WIGHT - 2.getDp(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        // The spec sizes are used whatever the spec mode is, so with wrap_content this view takes
        // all the space offered.
        setMeasuredDimension(width, height)
    }

    /**
     * Both entries use the same blue, so checked and unchecked boxes get one tint. The empty state
     * set matches any state, which makes it the fallback entry.
     */
    fun setCheckBoxColor(checkBox: CheckBox) {
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        val colors = intArrayOf(ContextCompat.getColor(context, ColorRes.app_main_blue_color), ContextCompat.getColor(context, ColorRes.app_main_blue_color))
        val colorStateList = ColorStateList(states, colors)

        CompoundButtonCompat.setButtonTintList(checkBox, colorStateList)
    }

}

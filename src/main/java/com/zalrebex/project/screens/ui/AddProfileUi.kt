/*
 * Builds a profile-entry screen in code: a title, an avatar image with an add-photo label laid
 * over it, first and last name fields, a description text and a continue button. All of these sit
 * in a FrameLayout inside a ScrollView. The constructor creates the widgets in a fixed order.
 * onMeasure then gives each widget a fixed size, and onLayout places it with absolute pixel
 * arithmetic built from the same size fields, so the two passes must stay in agreement.
 * changeViewHeight sets additionalHeight, which both passes read to make the content taller than
 * the view so it can scroll while a keyboard covers the bottom.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.content.res.Configuration
import android.text.InputFilter
import android.text.InputFilter.LengthFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ImageView.ScaleType
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.screens.utils.getContinueButtonWith
import com.zalrebex.project.utils.ZProgressBar
import res.ColorRes
import res.DrawableRes
import res.IdRes
import res.StringRes
import res.StyleRes

class AddProfileUi(
    context: Context
) : FrameLayout(context) {
    /**
     * These sizes are computed once at construction. onMeasure and onLayout both build on them, so
     * changing one moves every widget whose position is summed from it.
     */
    val PROGRESS_WIDTH_HEIGHT = getDp(50)
    val PARENT_TOP_MARGIN = getDp(0)
    val TOP_MARGIN = getDp(10)
    val EDIT_TEXT_CONTENER_HEIGHT = getDp(80)
    val IMAGE_HEIGHT = getDp(64)
    val EDIT_TEXT_WIDTH = getDp(218)
    /**
     * Shared width of the title, description and continue button; each is centred horizontally at
     * (viewWidth - VIEW_WIDTH) / 2.
     */
    val VIEW_WIDTH = getContinueButtonWith()
    val DESC_HEIGHT = getDp(50)



    /**
     * Each widget is assigned by its create method and is declared nullable, so measure and layout
     * use safe calls and pass over any widget that is still null.
     */
    var progress: ZProgressBar? = null
    var titleText: TextView? = null
    var editFirstName: EditText? = null
    var editLastName: EditText? = null
    var editPhoto: TextView? = null
    var iconImage: ImageView? = null
    var continueBtn: TextView? = null
    var infoText: TextView? = null
    var profileDescText: TextView? = null
    var container: FrameLayout? = null
    var scrollView: ScrollView? = null


    /**
     * The container goes into the ScrollView before the create calls add children to it. The call
     * order sets the drawing order: editPhoto is added after iconImage and gets identical bounds,
     * so it is drawn on top of the image.
     */
    init {
        container = FrameLayout(context)

        scrollView = ScrollView(context)
        // A ScrollView takes a single direct child, so every widget is added to the container
        // rather than to scrollView.
        scrollView?.addView(container)
        addView(scrollView)

        createProgressBar()
        createTitleText()
        createIconImage()
        createEditPhoto()
        createEditFirstName()
        createEditLastName()
        crretaeProfileDescText()
        createContinueBtn()
    }


    /**
     * changeViewHeight reads continueBtn!!.bottom, so this method must have run before that call
     * or it throws.
     */
    private fun createContinueBtn(){
        continueBtn = TextView(context)
        continueBtn?.id = IdRes.continue_btn
        continueBtn?.text =  context.resources.getString(StringRes.skip)
        continueBtn?.setTextColor(ContextCompat.getColor(context,ColorRes.color_white))
        continueBtn?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        continueBtn?.background = ContextCompat.getDrawable(context,DrawableRes.button_shape_in_sign_in_drawable)
        continueBtn?.gravity = Gravity.CENTER
        container?.addView(continueBtn)

    }

    private fun createEditFirstName(){
        editFirstName = EditText(context)
        editFirstName?.id = IdRes.edit_first_name
        editFirstName?.hint = context.resources.getString(StringRes.first_name)
        editFirstName?.setTextColor(ContextCompat.getColor(context,ColorRes.app_gray_1))
        editFirstName?.setHintTextColor(ContextCompat.getColor(context,ColorRes.message_input_hint_color))
        editFirstName?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        editFirstName?.maxLines = 1
        // The keyboard action key moves focus to the next field instead of closing the keyboard.
        editFirstName?.imeOptions = EditorInfo.IME_ACTION_NEXT
        editFirstName?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        // Assigning filters replaces any the EditText already had, so this one-element array holds
        // only the 30-character LengthFilter, and longer typed or pasted input is cut to 30.
        val filterArray = arrayOfNulls<InputFilter>(1)
        filterArray[0] = LengthFilter(30)
        editFirstName?.filters = filterArray
        container?.addView(editFirstName)
    }

    /**
     * Configured the same way as the first-name field apart from id and hint; onMeasure gives both
     * fields the same size.
     */
    private fun createEditLastName(){
        editLastName = EditText(context)
        editLastName?.id = IdRes.edit_last_name
        editLastName?.hint = context.resources.getString(StringRes.last_name)
        editLastName?.setTextColor(ContextCompat.getColor(context,ColorRes.app_gray_1))
        editLastName?.setHintTextColor(ContextCompat.getColor(context,ColorRes.message_input_hint_color))
        editLastName?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        editLastName?.maxLines = 1
        editLastName?.imeOptions = EditorInfo.IME_ACTION_NEXT
        editLastName?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        val filterArray = arrayOfNulls<InputFilter>(1)
        filterArray[0] = LengthFilter(30)
        editLastName?.filters = filterArray
        container?.addView(editLastName)
    }


    /**
     * A plain TextView rather than an input; its circular background covers the avatar because
     * onLayout gives it the same 64-square bounds as iconImage.
     */
    private fun createEditPhoto(){
        editPhoto = TextView(context)
        editPhoto?.id = IdRes.edit_photo
        editPhoto?.text = context.resources.getText(StringRes.add_button)
        editPhoto?.background = ContextCompat.getDrawable(context,DrawableRes.circle_colored_bg)
        editPhoto?.setTextColor(ContextCompat.getColor(context,ColorRes.color_white))
        editPhoto?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        editPhoto?.typeface = android.graphics.Typeface.DEFAULT_BOLD
        editPhoto?.gravity = Gravity.CENTER

        container?.addView(editPhoto)
    }


    /**
     * CENTER_CROP fills the whole IMAGE_HEIGHT square and crops whatever part of the drawable
     * overflows it.
     */
    private fun createIconImage(){
        iconImage = ImageView(context)
        iconImage?.id = IdRes.account_icon_id
        iconImage?.scaleType=ScaleType.CENTER_CROP
        iconImage?.setImageDrawable(ContextCompat.getDrawable(context,DrawableRes.default_contact_avatar_big))
        container?.addView(iconImage)
    }

    /**
     * The text appearance is applied before setTextSize, so the explicit 16 size wins over any
     * size the style defines.
     */
    private fun createInfoText() {
        infoText = TextView(context)
        infoText?.text = context.resources.getString(StringRes.first_name_is_required)
        infoText?.setTextColor(ContextCompat.getColor(context, ColorRes.color_black_text_color))
        TextViewCompat.setTextAppearance(infoText!!, StyleRes.registrationTitleStyle)
        infoText?.gravity = Gravity.CENTER
        infoText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        container?.addView(infoText)
    }

    /**
     * Starts GONE, so it stays hidden until a caller changes its visibility. onLayout centres it
     * on the visible height, not on the taller scrollable content.
     */
    private fun createProgressBar(){
        progress = ZProgressBar(context)
        progress?.id = IdRes.add_profile_progress_bar_rel
        progress?.setBackgroundColor(ContextCompat.getColor(context,ColorRes.background_color))
        progress?.visibility = View.GONE
        container?.addView(progress)
    }

    private fun createTitleText(){
        titleText = TextView(context)
        titleText?.text =  context.resources.getString(StringRes.your_profile)
        titleText?.setTextColor(ContextCompat.getColor(context, ColorRes.color_black_text_color))
        // The style is applied after setTextColor, so a text color in the style would replace the
        // black set above. The size is set afterwards, so 28 holds.
        TextViewCompat.setTextAppearance(titleText!!, StyleRes.registrationTitleStyle)
        titleText?.gravity = Gravity.CENTER
        titleText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28f)
        container?.addView(titleText)
    }

    private fun crretaeProfileDescText(){
        profileDescText = TextView(context)
        profileDescText?.id = IdRes.profile_desc_text
        profileDescText?.text = context.resources.getString(StringRes.edit_profile)
        // The user state is read once, at construction; later changes are not reflected in the
        // text.
        if (AppUserManager.isHaveEmail()) {
            profileDescText?.text = context.resources.getString(StringRes.edit_profile)
        }
        profileDescText?.setTextColor(ContextCompat.getColor(context,ColorRes.color_black))
        profileDescText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        profileDescText?.gravity =Gravity.CENTER
        container?.addView(profileDescText)

    }




    /**
     * Extra pixels added below the view height for the container. It is set only by
     * changeViewHeight, and at 0 the content exactly fills the view, so nothing scrolls.
     */
    var additionalHeight = 0

    // Grows the scrollable content so the continue button can be scrolled above the covered area
    fun changeViewHeight(keyboardHeight:Int) {
        // A height of 0 or less resets the extra space, so hiding the keyboard shrinks the content
        // back.
        if (keyboardHeight > 0) {
            val bottomDistance = bottom - keyboardHeight
            val buttonBottom = continueBtn!!.bottom

            // With getDp(n) = n: bottom 600 and keyboard 300 give bottomDistance 300. A button
            // bottom of 313 then gives overflow 13 and additionalHeight 13 + 36 = 49. With bottom
            // 900 the overflow is negative and the result is 0.
            val overflow = buttonBottom - bottomDistance

            val offset = if (overflow > 0) {
                overflow + getDp(36)
            } else 0

            additionalHeight = offset
        } else {
            additionalHeight = 0
        }

        // Triggers onMeasure and onLayout again, which read the new additionalHeight.
        requestLayout()
        continueBtn?.requestLayout()
    }



    /**
     * Positions every widget by hand in container coordinates. The tops are running sums of the
     * size fields, so inserting a row means adding its height to every sum below it.
     */
    override fun onLayout(
        changed: Boolean,
        l: Int,
        t: Int,
        r: Int,
        b: Int
    ) {
        // super runs first. The explicit layout calls below come after it and after
        // container.layout, so they replace any positions those passes assigned.
        super.onLayout(changed, l, t, r, b)

        val viewHeight = b - t
        val viewWidth = r - l

        scrollView?.layout(0, 0, viewWidth, viewHeight)

        // The container is additionalHeight taller than the ScrollView, which gives exactly that
        // much scroll range.
        val contentHeight = viewHeight + additionalHeight
        container?.layout(0, 0, viewWidth, contentHeight)


        val topMargin = getDp(25)

        val left = (viewWidth - PROGRESS_WIDTH_HEIGHT) / 2
        val top = (viewHeight - PROGRESS_WIDTH_HEIGHT) / 2

        progress?.layout(left, top, left + PROGRESS_WIDTH_HEIGHT, top + PROGRESS_WIDTH_HEIGHT)

        val infoTopMargin = getDp(52)
        val l1 = (viewWidth - VIEW_WIDTH) / 2
        val t1 = PARENT_TOP_MARGIN
        val r1 = l1 + VIEW_WIDTH
        // Traced with getDp(n) = n, so topMargin is 25: the title spans y 0 to 75.
        val b1 = PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin
        titleText?.layout(l1, t1, r1, b1)

        val infoText_l1 = l1
        val infoText_t1 = t1 + infoTopMargin
        val infoText_r1 = infoText_l1 + VIEW_WIDTH
        val infoText_b1 = infoText_t1 + (DESC_HEIGHT / 3) + topMargin
        infoText?.layout(infoText_l1, infoText_t1, infoText_r1, infoText_b1)

        val image_l1 = (viewWidth - VIEW_WIDTH) / 2
        // Traced: 0 + 50 + 25 + 10 + (80 - 64) / 2 = 93, so the avatar spans y 93 to 157,
        // vertically centred in an 80-tall row.
        val image_t1 = PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin + TOP_MARGIN + (EDIT_TEXT_CONTENER_HEIGHT - IMAGE_HEIGHT) / 2
        val image_r1 = image_l1 + IMAGE_HEIGHT
        val image_b1 = image_t1 + IMAGE_HEIGHT
        iconImage?.layout(image_l1, image_t1, image_r1, image_b1)
        editPhoto?.layout(image_l1, image_t1, image_r1, image_b1)

        // The name fields start 82 to the right of the avatar's left edge: an 80 row height plus a
        // 2 gap.
        val editFirstNameLeft = image_l1 + EDIT_TEXT_CONTENER_HEIGHT + getDp(2)
        // Traced: top 50 - 25 + 10 + 52 = 87 and bottom 50 + 25 + 10 + 40 = 125.
        val editFirstNameTop = PARENT_TOP_MARGIN + DESC_HEIGHT - topMargin + TOP_MARGIN + infoTopMargin
        val editFirstNameRight = editFirstNameLeft + EDIT_TEXT_WIDTH
        val editFirstNameBottom = PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin + TOP_MARGIN + (EDIT_TEXT_CONTENER_HEIGHT) / 2
        editFirstName?.layout(editFirstNameLeft, editFirstNameTop, editFirstNameRight, editFirstNameBottom)

        val editLastNameLeft =  editFirstNameLeft
        // Traced: top 50 - 25 + 10 + 40 + 52 = 127 and bottom 50 + 25 + 10 + 80 = 165.
        val editLastNameTop = DESC_HEIGHT - topMargin + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT / 2 + infoTopMargin
        val editLastNameRight =  editLastNameLeft + EDIT_TEXT_WIDTH
        val editLastNameBottom = PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT
        editLastName?.layout(editLastNameLeft,editLastNameTop,editLastNameRight,editLastNameBottom)

        val l3 = (viewWidth - VIEW_WIDTH) / 2
        // Traced: the description spans y 175 to 259, which is 84 tall and matches DESC_HEIGHT +
        // getDp(34) in onMeasure.
        val t3 = PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin  + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT + TOP_MARGIN
        val r3 = l3 + VIEW_WIDTH
        val b3 = PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT + DESC_HEIGHT + getDp(10) + getDp(34)
        profileDescText?.layout(l3,t3,r3,b3)

        val l6 = l3
        // Traced: the button spans y 269 to 313, which is 44 tall and matches onMeasure. That 313
        // is the bottom changeViewHeight compares against.
        val t6 = PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT + DESC_HEIGHT + getDp(10) + TOP_MARGIN + getDp(34)
        val r6 = l6 + VIEW_WIDTH
        val b6 = PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin + TOP_MARGIN + getDp(34) + EDIT_TEXT_CONTENER_HEIGHT + DESC_HEIGHT + getDp(10) + TOP_MARGIN + getDp(44)
        continueBtn?.layout(l6, t6, r6, b6)

        // The sum equals the button's bottom, 313 in the trace. A portrait view 813 tall then
        // gives (813 - 313) / 5 = 100, while landscape divides by 10 and gives 50.
        heightView = PARENT_TOP_MARGIN + DESC_HEIGHT + topMargin + TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT + DESC_HEIGHT + getDp(10) + TOP_MARGIN + getDp(44) + getDp(34)
        heightView = if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            (viewHeight - heightView) / 10
        } else {
            (viewHeight - heightView) / 5
        }

    }

    /**
     * Stays 0 until the first layout pass; it can go negative when the view is shorter than the
     * content.
     */
    var heightView = 0


    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        val viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        val viewHeight = MeasureSpec.getSize(heightMeasureSpec)

        scrollView?.measure(
            MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY)
        )

        // AT_MOST caps the container at the view height plus additionalHeight; onLayout then sets
        // its final height explicitly.
        val contentHeightSpec = MeasureSpec.makeMeasureSpec(viewHeight + additionalHeight, MeasureSpec.AT_MOST)
        container?.measure(
            MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
            contentHeightSpec
        )

        var widthSpec: Int
        var heightSpec: Int
        widthSpec = MeasureSpec.makeMeasureSpec(PROGRESS_WIDTH_HEIGHT, MeasureSpec.EXACTLY)
        heightSpec = MeasureSpec.makeMeasureSpec(PROGRESS_WIDTH_HEIGHT, MeasureSpec.EXACTLY)
        progress?.measure(widthSpec, heightSpec)

        widthSpec = MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY)
        heightSpec = MeasureSpec.makeMeasureSpec(DESC_HEIGHT, MeasureSpec.EXACTLY)
        titleText?.measure(widthSpec, heightSpec)

        widthSpec = MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY)
        heightSpec = MeasureSpec.makeMeasureSpec(DESC_HEIGHT/3, MeasureSpec.EXACTLY)
        infoText?.measure(widthSpec, heightSpec)


        // The width is only capped at IMAGE_HEIGHT while the height is exact. onLayout still
        // places the image in a full IMAGE_HEIGHT square.
        widthSpec = MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.AT_MOST)
        heightSpec = MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.EXACTLY)
        iconImage?.measure(widthSpec, heightSpec)
        widthSpec = MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.EXACTLY)
        heightSpec = MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.EXACTLY)
        editPhoto?.measure(widthSpec, heightSpec)

        widthSpec = MeasureSpec.makeMeasureSpec(EDIT_TEXT_WIDTH, MeasureSpec.EXACTLY)
        heightSpec = MeasureSpec.makeMeasureSpec(EDIT_TEXT_CONTENER_HEIGHT/2, MeasureSpec.EXACTLY)
        editFirstName?.measure(widthSpec, heightSpec)

        widthSpec = MeasureSpec.makeMeasureSpec(EDIT_TEXT_WIDTH, MeasureSpec.EXACTLY)
        heightSpec = MeasureSpec.makeMeasureSpec(EDIT_TEXT_CONTENER_HEIGHT/2, MeasureSpec.EXACTLY)
        editLastName?.measure(widthSpec, heightSpec)

        widthSpec = MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY)
        heightSpec = MeasureSpec.makeMeasureSpec(DESC_HEIGHT + getDp(34), MeasureSpec.EXACTLY)
        profileDescText?.measure(widthSpec, heightSpec)

        widthSpec = MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY)
        heightSpec = MeasureSpec.makeMeasureSpec(getDp(44), MeasureSpec.EXACTLY)
        continueBtn?.measure(widthSpec, heightSpec)
        // Takes the full sizes from both specs whatever their mode, so the view always fills what
        // its parent offers.
        setMeasuredDimension(viewWidth, viewHeight)

    }
}

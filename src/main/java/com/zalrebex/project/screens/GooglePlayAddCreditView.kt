/*
 * Builds a credit-amount picker as a vertical column with a title, three selectable amount buttons
 * in a nested container, and an add button whose label names the chosen amount. The buttons go
 * into buttonsList in creation order ($25, $10, $50), and $10 starts checked. onItemClick leaves
 * only the tapped button checked and rewrites the add button's label. The add button starts
 * hidden; showAddButton reveals it and rebuilds its label from whichever button is checked.
 */
package com.zalrebex.project.screens

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.R

class GooglePlayAddCreditView: LinearLayout {

    private var buttonContainer: LinearLayout? = null

    var titleTextView: TextView? = null
    var button1: GooglePlayAddCreditButtonView? = null
    var button2: GooglePlayAddCreditButtonView? = null
    var button3: GooglePlayAddCreditButtonView? = null
    var addButton: Button? = null

    /**
     * Holds the amount buttons in the order they were created; getCheckedItem and onItemClick walk
     * it in that order. Only non-null buttons are ever added.
     */
    var buttonsList: MutableList<GooglePlayAddCreditButtonView?> = ArrayList<GooglePlayAddCreditButtonView?>()

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        // RelativeLayout params with a BELOW rule, so placement under the app bar takes effect
        // only when the parent is a RelativeLayout.
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.BELOW, R.id.appbar_id)
        this.layoutParams = params
        this.orientation = VERTICAL

        createTitleTextView()

        // The buttons must exist before createAddButton runs, because that method reads the
        // checked button to build its first label.
        createButtonContainer()

        createAddButton()
    }

    private fun createTitleTextView() {
        titleTextView = TextView(context)
        titleTextView?.typeface = Typeface.DEFAULT_BOLD
        titleTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        titleTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        titleTextView?.id = R.id.google_play_add_credit_view_title_id
        titleTextView?.text = context.resources.getString(R.string.choose_your_plan)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin = getDp(16)
        params.gravity = Gravity.CENTER
        titleTextView?.layoutParams = params
        this.addView(titleTextView)
    }

    private fun createButtonContainer() {
        buttonContainer = LinearLayout(context)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin = getDp(32)
        buttonContainer?.layoutParams = params

        buttonContainer?.gravity = Gravity.CENTER
        buttonContainer?.orientation = VERTICAL

        this.addView(buttonContainer)

        createButton1()
        createButton2()
        createButton3()
    }

    private fun createButton1() {
        val button = GooglePlayAddCreditButtonView(context)
        button.id = R.id.google_play_add_credit_view_button_1_id
        button.text = "$25"
        val height = getDp(50)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
        // The params object is attached first and filled in afterwards; the view keeps the same
        // object, so the margins and gravity set below still apply at layout.
        button.layoutParams = params
        params.marginStart = getDp(45)
        params.marginEnd = getDp(45)
        params.topMargin = getDp(16)
        params.bottomMargin = getDp(16)
        params.gravity = Gravity.CENTER_HORIZONTAL.or(Gravity.CENTER_VERTICAL)

        buttonContainer?.addView(button)
        buttonsList.add(button)
        button.setOnClickListener { onItemClick(it) }
        button1 = button
    }

    private fun createButton2() {
        val button = GooglePlayAddCreditButtonView(context)
        button.id = R.id.google_play_add_credit_view_button_2_id
        button.text = "$10"
        val height = getDp(50)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
        button.layoutParams = params
        params.marginStart = getDp(45)
        params.marginEnd = getDp(45)
        params.topMargin = getDp(16)
        params.bottomMargin = getDp(16)
        params.gravity = Gravity.CENTER_HORIZONTAL.or(Gravity.CENTER_VERTICAL)

        buttonContainer?.addView(button)
        buttonsList.add(button)
        // Makes $10 the default choice, so getCheckedItem returns it until the user taps another
        // amount.
        button.isChecked = true
        button.setOnClickListener { onItemClick(it) }
        button2 = button
    }

    private fun createButton3() {
        val button = GooglePlayAddCreditButtonView(context)
        button.id = R.id.google_play_add_credit_view_button_3_id
        button.text = "$50"
        val height = getDp(50)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
        button.layoutParams = params
        params.marginStart = getDp(45)
        params.marginEnd = getDp(45)
        params.topMargin = getDp(16)
        params.bottomMargin = getDp(16)
        params.gravity = Gravity.CENTER_HORIZONTAL.or(Gravity.CENTER_VERTICAL)

        buttonContainer?.addView(button)
        buttonsList.add(button)
        button.setOnClickListener { onItemClick(it) }
        button3 = button
    }

    private fun createAddButton() {
        addButton = Button(context)
        addButton?.background = ContextCompat.getDrawable(context, R.drawable.verification_andr_user_promotion_button)
        addButton?.setTextColor(ContextCompat.getColor(context, R.color.esim_yellow_color))

        val height = getDp(50)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
        params.topMargin = getDp(48)
        params.marginStart = getDp(45)
        params.marginEnd = getDp(45)
        addButton?.layoutParams = params
        params.gravity = Gravity.CENTER_HORIZONTAL

        // The label is the string_add text, a space, then the checked amount, e.g. "… $10". With
        // nothing checked, only the trailing space follows.
        addButton?.text = context.resources.getString(R.string.string_add) + " " + (getCheckedItem()?.text ?: "")

        this.addView(addButton)

        // The button stays hidden until showAddButton is called.
        hideAddButton()
    }

    /**
     * Returns the first checked button in list order, or null if none is checked.
     */
    private fun getCheckedItem(): GooglePlayAddCreditButtonView? {
        buttonsList.forEach {
            if (it?.isChecked == true) {
                return it
            }
        }
        return null
    }

    /**
     * Each button is checked only if it equals the tapped view, so at most one stays checked.
     * Tapping $50 unchecks $10 and sets the label to string_add + " $50". A view not in the list
     * unchecks every button and leaves the label unchanged.
     */
    fun onItemClick(it: View) {
        buttonsList.forEach { view ->
            view?.isChecked = view == it
            if (view?.isChecked == true) {
                addButton?.text = (context.resources.getString(R.string.string_add) + " " + view.text)
            }
        }
    }

    /**
     * Rebuilds the label as well, so it reflects any selection made while the button was hidden.
     */
    fun showAddButton() {
        addButton?.visibility = View.VISIBLE
        addButton?.text = (context.resources.getString(R.string.string_add) + " " + (getCheckedItem()?.text ?: ""))
    }

    fun hideAddButton() {
        // GONE rather than INVISIBLE, so the hidden button takes up no space in the column.
        addButton?.visibility = View.GONE
    }
}

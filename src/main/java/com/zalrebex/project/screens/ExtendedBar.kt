package com.zalrebex.project.screens

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import java.lang.ref.WeakReference

/**
 * The selection bar a list shows while some of its rows are selected: a close button, the number
 * selected and one button per action. The actions come as a map from button id to icon, shown in
 * the map's order. A tap on an action reports its id to the delegate; the close button reports 0.
 */
class ExtendedBar(ctx: Context?, buttons: Map<Int, Int>) : LinearLayout(ctx) {

    interface ExtendedBarDelegate {
        fun buttonsClick(buttonId: Int)
    }

    var countOfSelectionTextView: TextView? = null

    private var delegate: WeakReference<ExtendedBarDelegate>? = null
    private val buttonsById = LinkedHashMap<Int, View>()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 56.getDp())
        setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
        addView(createButton(CLOSE_BUTTON_ID, R.drawable.ic_extended_bar_close))
        countOfSelectionTextView = TextView(context).apply {
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            setTextColor(ContextCompat.getColor(context, R.color.color_white))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        }
        addView(countOfSelectionTextView)
        for ((id, icon) in buttons) {
            val button = createButton(id, icon)
            buttonsById[id] = button
            addView(button)
        }
    }

    fun setCount(count: String) {
        countOfSelectionTextView?.text = count
    }

    fun setDelegate(delegate: WeakReference<ExtendedBarDelegate>) {
        this.delegate = delegate
    }

    /** The action button with this id, or null when the bar has none. */
    fun getItemByTag(tag: Int): View? = buttonsById[tag]

    /** Shows or hides the action button with this id. */
    fun isShowInfoOrCopyOrReplyButton(isShow: Boolean, tag: Int) {
        buttonsById[tag]?.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    private fun createButton(id: Int, icon: Int) = ImageView(context).apply {
        tag = id
        setImageResource(icon)
        scaleType = ImageView.ScaleType.CENTER
        layoutParams = LayoutParams(48.getDp(), 48.getDp())
        setOnClickListener { delegate?.get()?.buttonsClick(id) }
    }

    companion object {
        /** The id the close button reports. */
        const val CLOSE_BUTTON_ID = 0
    }
}

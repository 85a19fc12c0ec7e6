/*
 * A RelativeLayout built in code. The icon is fixed at the start and the spinner at the end; a
 * column with the title and description fills the space between them, and a divider runs along the
 * bottom. configureItem fills the row from its model. showLoading and hideLoading toggle the
 * spinner, and the two ILogView callbacks reuse them.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.utils.ILogView
import com.zalrebex.project.items.ILoadingView
import com.zalrebex.project.utils.ZProgressBar

/**
 * A row of the More tab: icon, title, an optional description under it and a divider; a spinner
 * at the end while the row's job (an invitation, a log upload) is under way.
 */
class ScreenTabItem(context: Context) : RelativeLayout(context), ILoadingView, ILogView {
    private val iconView = ImageView(context)
    /**
     * Public and nullable, though init always sets it; configureItem reaches it through safe
     * calls.
     */
    var itemText: TextView? = null
    private val descText = TextView(context)
    private val lineView = View(context)
    private val progress = ZProgressBar(context)

    init {
        // RecyclerView.LayoutParams, so the row can be used directly as a list item view.
        layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        minimumHeight = getDp(56)
        // The same margin is used for the icon's start, the spinner's end, the text column's start
        // and, doubled, the divider's inset.
        val margin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)

        iconView.id = R.id.screen_tab_item_icon
        addView(iconView, LayoutParams(getDp(24), getDp(24)).apply {
            addRule(CENTER_VERTICAL)
            addRule(ALIGN_PARENT_START)
            marginStart = margin
        })

        // Hidden until showLoading.
        progress.visibility = View.GONE
        progress.id = R.id.screen_tab_item_progress
        addView(progress, LayoutParams(getDp(24), getDp(24)).apply {
            addRule(CENTER_VERTICAL)
            addRule(ALIGN_PARENT_END)
            marginEnd = margin
        })

        val texts = LinearLayout(context)
        texts.orientation = LinearLayout.VERTICAL
        texts.gravity = Gravity.CENTER_VERTICAL
        // Titles stay on one line and are cut with an ellipsis at the end.
        itemText = TextView(context).apply {
            id = R.id.screen_tab_item_title
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(ContextCompat.getColor(context, R.color.color_black))
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.END
        }
        texts.addView(itemText)
        descText.id = R.id.screen_tab_item_desc
        descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        descText.setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
        texts.addView(descText)
        addView(texts, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(CENTER_VERTICAL)
            // Anchored between icon and spinner, so the text column ends where the spinner's slot
            // begins.
            addRule(END_OF, R.id.screen_tab_item_icon)
            addRule(START_OF, R.id.screen_tab_item_progress)
            marginStart = margin
            topMargin = getDp(10)
            bottomMargin = getDp(10)
        })

        lineView.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
        addView(lineView, LayoutParams(LayoutParams.MATCH_PARENT, context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height)).apply {
            addRule(ALIGN_PARENT_BOTTOM)
            // Start inset equals the icon margin plus the 24dp icon plus the text margin, so the
            // divider starts under the text; with a 16dp margin that is 56dp.
            marginStart = margin * 2 + getDp(24)
        })
    }

    /**
     * Fills the row from its model. A resId of -1 (or none) leaves the row without icon; with
     * changeColor the title takes the app's main colour.
     */
    fun configureItem(text: String?, textDesc: String?, resId: Int?, descVisibility: Int?, lineVisibility: Int?, changeColor: Boolean?) {
        itemText?.text = text
        // A null changeColor counts as false and gives the black title.
        itemText?.setTextColor(ContextCompat.getColor(context, if (changeColor == true) R.color.app_main_color else R.color.color_black))
        descText.text = textDesc
        // An empty or null description is always hidden; otherwise descVisibility applies, and
        // null means GONE, so a description "x" with null visibility stays hidden.
        descText.visibility = if (textDesc.isNullOrEmpty()) View.GONE else descVisibility ?: View.GONE
        if (resId == null || resId == -1) {
            // Clearing matters when the row is rebound: without it the previous icon would stay.
            iconView.setImageDrawable(null)
        } else {
            iconView.setImageResource(resId)
        }
        // Unlike the description, a null here leaves the divider visible.
        lineView.visibility = lineVisibility ?: View.VISIBLE
    }

    override fun showLoading() {
        progress.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        progress.visibility = View.GONE
    }

    override fun onLogSendStarted() = showLoading()

    /**
     * The success flag is ignored; the spinner hides either way.
     */
    override fun onLogSendFinished(success: Boolean) = hideLoading()
}

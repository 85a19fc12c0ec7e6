package com.zalrebex.project.dial.item

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

class PagingItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var itemCountTextView: TextView? = null
    private var allVisibleItemCount = -1

    init {
        orientation = HORIZONTAL
        createItemCountTextView()
    }

    private fun createItemCountTextView() {
        itemCountTextView = TextView(context).apply {
            text = "1 / 1"
            maxLines = 1
            typeface = Typeface.DEFAULT_BOLD
            textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
        val textViewParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        textViewParams.gravity = Gravity.CENTER
        itemCountTextView?.layoutParams = textViewParams
        addView(itemCountTextView)
    }

    // The page size is taken from the first visible range and reused afterwards.
    fun changeCount(first: Int, last: Int, total: Int) {
        // The page size is fixed by the first call, and later ranges do not change it.
        if (allVisibleItemCount == -1) {
            // The size is the item count, last - first + 1. For example, first 0, last 9 and total
            // 45 give 10, so the text becomes "1 / 5". No visible rows (first -1) count as 0.
            allVisibleItemCount = if (first < 0) 0 else last - first + 1
        }
        // If the first call has no visible rows, the size stays 0 and the text keeps "1 / 1" from
        // then on.
        if (allVisibleItemCount != 0 && allVisibleItemCount != -1) {
            // Math.ceil counts a partial page as a whole one, so 2.5 becomes 3.
            val currentRowCount = Math.ceil(((last + 1) / allVisibleItemCount.toFloat()).toDouble()).toFloat().toInt()
            val totalRowCount = Math.ceil((total / allVisibleItemCount.toFloat()).toDouble()).toFloat().toInt()
            itemCountTextView?.text = ("$currentRowCount / $totalRowCount")
        }
    }
}

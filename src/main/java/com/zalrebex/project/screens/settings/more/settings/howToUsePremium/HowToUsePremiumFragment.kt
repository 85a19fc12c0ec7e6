/*
 * Each time the view is created, it reads the items from HowToUsePremiumData, waiting for readData
 * to finish. It then shows them in a RecyclerView whose rows are TextViews. The adapter styles
 * each row on bind: title items large and bold, others regular.
 */
package com.zalrebex.project.screens.settings.more.settings.howToUsePremium

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.core.data.HowToUsePremiumData.HowToUsePremiumData
import com.zalrebex.project.core.data.HowToUsePremiumData.HowToUsePremiumDataSource
import com.zalrebex.project.core.data.HowToUsePremiumData.HowToUsePremiumItem
import com.zalrebex.project.core.data.HowToUsePremiumData.HowToUsePremiumItemType
import com.zalrebex.project.core.getDp
import com.zalrebex.project.items.ViewHolder
import com.zalrebex.project.screens.BaseScreen
import kotlinx.coroutines.runBlocking

/** How to use the premium features: headings and paragraphs from the data source. */
class HowToUsePremiumFragment : BaseScreen() {
    /**
     * Created with the fragment and reused for every onCreateView of the same instance.
     */
    private val dataSource: HowToUsePremiumDataSource = HowToUsePremiumData()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        activity?.setTitle(R.string.how_to_use_premium)
        // runBlocking waits for the suspending readData before the list is built; the suppression
        // covers the cast of its result to a list of items.
        @Suppress("UNCHECKED_CAST")
        val items = runBlocking { dataSource.readData() } as List<HowToUsePremiumItem>
        return RecyclerView(context).apply {
            id = R.id.how_to_use_premium_list
            setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
            layoutManager = LinearLayoutManager(context)
            adapter = ItemsAdapter(items)
        }
    }

    /**
     * A single view type; each row's look is decided when it is bound, not when it is created.
     */
    private class ItemsAdapter(private val items: List<HowToUsePremiumItem>) : RecyclerView.Adapter<ViewHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = TextView(parent.context)
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            view.setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
            view.setTextColor(ContextCompat.getColor(parent.context, R.color.color_black))
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            val view = holder.itemView as TextView
            val title = item.type == HowToUsePremiumItemType.TITLE_TYPE
            // textId is a string resource id, so setText resolves it in the current language.
            view.setText(item.textId)
            // Size and typeface are set on every bind in both branches, so a recycled title row
            // does not stay large and bold as a paragraph.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (title) 18f else 15f)
            view.typeface = if (title) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }
}

package com.zalrebex.project.screens.sms

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.setPaddings
import com.zalrebex.project.items.ViewHolder
import res.ColorRes
import java.lang.ref.WeakReference

/** The kinds of row of the location picker's list. */
enum class ZMapLocationNearByPlacesModelType {
    CURRENT_LOCATION
}

/** One row of the location picker's list: a title and a line of info (where it is). */
class ZMapLocationNearByPlacesModel(val type: ZMapLocationNearByPlacesModelType, var title: String, var info: String)

/** What the location picker does with the user's choice. */
interface ZMapLocationNearByPlacesAdapterDelegate {
    fun onSendThisLocationButtonClick()

    fun onNearByPlaceClick(model: ZMapLocationNearByPlacesModel)
}

/** The rows of the location picker's list; a tap hands the row to the delegate. */
class ZMapLocationNearByPlacesAdapter(
    private val datasource: List<ZMapLocationNearByPlacesModel>,
    private val delegate: WeakReference<ZMapLocationNearByPlacesAdapterDelegate>?
) : RecyclerView.Adapter<ViewHolder>() {

    override fun getItemCount() = datasource.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val row = LinearLayout(parent.context)
        row.orientation = LinearLayout.VERTICAL
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        row.setPaddings(getDp(16))
        row.addView(TextView(parent.context).apply { textSize = 16f; setTextColor(ContextCompat.getColor(context, ColorRes.color_black_text_color)) })
        row.addView(TextView(parent.context).apply { textSize = 13f; setTextColor(ContextCompat.getColor(context, ColorRes.app_gray_2)) })
        return ViewHolder(row)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = datasource[position]
        val row = holder.itemView as LinearLayout
        (row.getChildAt(0) as TextView).text = model.title
        (row.getChildAt(1) as TextView).text = model.info
        row.setOnClickListener { delegate?.get()?.onNearByPlaceClick(model) }
    }
}

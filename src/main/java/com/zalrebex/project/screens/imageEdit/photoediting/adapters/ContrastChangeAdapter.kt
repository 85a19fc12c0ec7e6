/*
 * Lists seven built-in image adjustments (brightness, exposure, saturation, shadows, tint,
 * temperature, highlights) as icon rows and tracks which one is checked through each
 * ContrastModel's isCheck flag. A tap handled in ViewHolder first moves the check mark with
 * updateIcon, then reports the item's name and ContrastType to OnItemSelected. onBindViewHolder
 * reads isCheck to pick between the normal and the checked drawable, loading both from
 * MainApplication.mainContext rather than the row's own context.
 */
package com.zalrebex.project.screens.imageEdit.photoediting.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.screens.imageEdit.photoediting.types.ContrastType
import resources.DrawableRes
import resources.IdRes
import resources.LayoutRes

class ContrastChangeAdapter(private val mOnItemSelected: OnItemSelected) :
    RecyclerView.Adapter<ContrastChangeAdapter.ViewHolder>() {
    /**
     * Row positions follow the insertion order below; Brightness at position 0 starts checked, so
     * its enabled icon shows before any tap.
     */
    var mContrastList : MutableList<ContrastModel> = mutableListOf<ContrastModel>()

    init {
        mContrastList.add(ContrastModel(DrawableRes.ic_edit_brightness, ContrastType.BRIGHTNESS, DrawableRes.ic_edit_brightness_enabled, "Brightness", true))
        mContrastList.add(ContrastModel(DrawableRes.ic_edit_exposure, ContrastType.EXPOSE, DrawableRes.ic_edit_exposure_enabled, "Exposure"))
        mContrastList.add(ContrastModel(DrawableRes.ic_edit_saturation, ContrastType.SATURATION, DrawableRes.ic_edit_saturation_enabled, "Saturation"))
        mContrastList.add(ContrastModel(DrawableRes.ic_edit_shadows, ContrastType.SHADOW, DrawableRes.ic_edit_shadows_enabled, "Shadows"))
        mContrastList.add(ContrastModel(DrawableRes.ic_edit_tint, ContrastType.TINT, DrawableRes.ic_edit_tint_enabled, "Tint"))
        mContrastList.add(ContrastModel(DrawableRes.ic_edit_temperature, ContrastType.TEMPERATURE, DrawableRes.ic_edit_temperature_enabeld, "Temperature"))
        mContrastList.add(ContrastModel(DrawableRes.ic_edit_highlights, ContrastType.HIGHLIGHTS, DrawableRes.ic_edit_highlights_enabled, "Highlights"))
    }

    /**
     * An mContrastTypeIconCheck of -1 means the entry has no checked drawable; tapping such an
     * entry never marks it checked, and it always shows mContrastIcon.
     */
    inner class ContrastModel(val mContrastIcon: Int, val mContrastType: ContrastType, val mContrastTypeIconCheck : Int = -1, val name : String = "", var isCheck : Boolean = false)

    override fun getItemCount(): Int {
        return mContrastList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val contrast = mContrastList[position]
        holder.imgContrastIcon
                .setBackground(ContextCompat.getDrawable(MainApplication.mainContext, contrast.mContrastIcon))

        // The checked drawable is used only when the entry is both checked and has one; every
        // other case falls back to the normal icon.
        if (contrast.isCheck && contrast.mContrastTypeIconCheck != -1) {
            holder.imgContrastIcon.setBackground(ContextCompat.getDrawable(MainApplication.mainContext, contrast.mContrastTypeIconCheck));
        } else {
            holder.imgContrastIcon.setBackground(ContextCompat.getDrawable(MainApplication.mainContext, contrast.mContrastIcon));
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(LayoutRes.row_editing_tools, parent, false)
        return ViewHolder(view)
    }

    /**
     * Clears the first checked entry, then checks position. Example: with Brightness (0) checked,
     * tapping Tint (4) unchecks 0, notifies 0, then checks 4 and notifies 4.
     */
    fun updateIcon(position: Int) {
        mainThread {
            for(i in 0 until mContrastList.size) {
                if (mContrastList[i].isCheck) {
                    mContrastList[i].isCheck = false
                    notifyItemChanged(i)
                    break
                }
            }
            mContrastList[position].isCheck = true
            notifyItemChanged(position)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgContrastIcon: ImageView = itemView.findViewById(IdRes.imgToolIcon)

        init {
            // The listener is set once per holder and reads layoutPosition at tap time, so it acts
            // on whichever entry is currently bound. The selection moves before the callback, and
            // the callback still fires when the already-checked entry is tapped again.
            itemView.setOnClickListener { v ->
                if (mContrastList[layoutPosition].mContrastTypeIconCheck != -1) {
                    updateIcon(layoutPosition)
                }
                mOnItemSelected.onContrastSelected(
                    mContrastList[layoutPosition].name,
                    mContrastList[layoutPosition].mContrastType
                )
            }
        }
    }
}

/*
 * Gathers the app's image resources in one place. Some are handed out as plain resource ids, and
 * the bottom bar's selected and unselected icons are loaded as drawables from the application
 * context. A helper renders any drawable resource into a bitmap at its own size.
 */
package com.zalrebex.project.core.managers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.toBitmap

/** The app's shared images: resource ids and drawables picked in one place. */
object DrawableManager {

    val how_to_use_app_image_1: Int = R.drawable.how_to_use_app_image_1
    val how_to_use_app_image_3: Int = R.drawable.how_to_use_app_image_3
    val how_to_use_app_image_4: Int = R.drawable.how_to_use_app_image_4
    val how_to_use_app_image_5: Int = R.drawable.how_to_use_app_image_5

    fun getBanned_account_image(): Int = R.drawable.banned_account_image

    /**
     * Each getter loads its drawable again on every call rather than keeping one.
     */
    fun getUnselectedSmilesDrawable(): Drawable = drawable(R.drawable.ic_bottom_bar_smiles)
    fun getSelectedSmilesDrawable(): Drawable = drawable(R.drawable.ic_bottom_bar_smiles_selected)
    fun getUnselectedGifsDrawable(): Drawable = drawable(R.drawable.ic_bottom_bar_gifs)
    fun getSelectedGifsDrawable(): Drawable = drawable(R.drawable.ic_bottom_bar_gifs_selected)
    fun getUnselectedStickerDrawable(): Drawable = drawable(R.drawable.ic_bottom_bar_stickers)
    fun getSelectedStickerDrawable(): Drawable = drawable(R.drawable.ic_bottom_bar_stickers_selected)
    fun getUnselectedSearchDrawable(): Drawable = drawable(R.drawable.ic_bottom_bar_search)
    fun getSelectedSearchDrawable(): Drawable = drawable(R.drawable.ic_bottom_bar_search_selected)
    fun getDeleteDrawable(): Drawable = drawable(R.drawable.ic_bottom_bar_delete)

    /** The drawable (a vector or any other) drawn at its own size into a bitmap; null if it can't be loaded. */
    fun getBitmapFromVectorDrawable(context: Context, resId: Int): Bitmap? {
        val drawable = ContextCompat.getDrawable(context, resId) ?: return null
        // Drawables with no intrinsic size, such as plain colors, report -1; these give null
        // rather than a bitmap of zero or negative size.
        val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: return null
        val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: return null
        return drawable.toBitmap(width, height)
    }

    /**
     * Throws when the resource can't be loaded, unlike getBitmapFromVectorDrawable, which returns
     * null in that case.
     */
    private fun drawable(resId: Int): Drawable = ContextCompat.getDrawable(MainApplication.mainContext, resId)!!
}

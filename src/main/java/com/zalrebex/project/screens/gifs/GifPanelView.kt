package com.zalrebex.project.screens.gifs

import android.content.Context
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.core.gifs.GiphyService
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.asyncThread
import com.zalrebex.project.core.utils.mainThread
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * The chat's GIF panel, over the emoji bar's GIF button: the name chips and, below them, the strip of the
 * GIFs the search service finds for the chosen name (the first name's until one is chosen).
 */
class GifPanelView(context: Context) : LinearLayout(context), GifChooseByNameAdapterDelegate {
    val chooseByNameLayout = GifChooseByNameLayout(context)
    val previewAdapter = GifHorizonatalPreviewAdapter(context)
    val previewRecyclerView = RecyclerView(context)

    init {
        orientation = VERTICAL
        setBackgroundResource(R.color.background_color)
        addView(chooseByNameLayout)
        chooseByNameLayout.adapter?.delegate = WeakReference(this)
        previewRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        previewRecyclerView.adapter = previewAdapter
        addView(previewRecyclerView, LayoutParams(LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.gif_panel_strip_height)))
        chooseByNameLayout.adapter?.list?.firstOrNull()?.let { search(it.name) }
    }

    override fun onGifChooseNameItemClick(model: GifChooseByNameModel) {
        search(model.name)
    }

    /** The name last searched for: an older search's answer that comes later is dropped. */
    private var searched: String? = null

    private fun search(name: String) {
        searched = name
        asyncThread {
            val found = try {
                GiphyService.search(name)
            } catch (e: IOException) {
                Log.e(TAG, "no GIFs for $name: ${e.message}")
                return@asyncThread
            }
            mainThread {
                if (name != searched) return@mainThread
                previewAdapter.giphyResults = ArrayList(found)
                previewAdapter.notifyDataSetChanged()
            }
        }
    }

    companion object {
        private const val TAG = "GifPanelView"
    }
}

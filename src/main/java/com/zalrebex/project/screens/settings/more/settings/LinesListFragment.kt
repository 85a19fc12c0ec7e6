/*
 * Base screen: a subclass supplies the title and load(). onCreateView stacks a list, a hidden
 * message and a spinner in a FrameLayout. It then runs load on
 * MainApplication.requestServiceExecutor and passes the result to show through mainThread. show
 * hides the spinner and picks one outcome: the not-connected message, the empty message, or the
 * list. An IOException from load is turned into null and handled like a failed result.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.items.ViewHolder
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.ZProgressBar
import java.io.IOException

/**
 * A screen that loads a list off the main thread (most ask the app's server) and shows it one line
 * a row; when the list is empty it says so, and when the list can't be had (no server) it says that.
 */
abstract class LinesListFragment : BaseScreen() {
    /**
     * The views are nullable fields set in onCreateView; show reaches them through safe calls.
     */
    private var list: RecyclerView? = null
    private var message: TextView? = null
    private var progress: ZProgressBar? = null

    /** The screen's title. */
    abstract val titleId: Int

    /** The lines to show; runs off the main thread. */
    @Throws(IOException::class)
    abstract fun load(): ServiceResult<List<String>>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        activity?.setTitle(titleId)
        val root = FrameLayout(context)
        root.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        list = RecyclerView(context).apply {
            id = R.id.server_list
            layoutManager = LinearLayoutManager(context)
        }
        message = TextView(context).apply {
            id = R.id.server_list_message
            gravity = Gravity.CENTER
            setPadding(getDp(24), getDp(24), getDp(24), getDp(24))
            setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
            visibility = View.GONE
        }
        progress = ZProgressBar(context)
        root.addView(list, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.addView(message, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        root.addView(progress, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Runs on every onCreateView, so recreating the view fetches the list again.
        MainApplication.requestServiceExecutor.execute {
            val result = try {
                // Only IOException is turned into null here; ServicesFragment and
                // VirtualNetworkFragment both load from ZangiHTTPServices.
                load()
            } catch (e: IOException) {
                null
            }
            // show changes views, so it is handed to mainThread instead of running on the executor
            // thread.
            mainThread { show(result) }
        }
        return root
    }

    private fun show(result: ServiceResult<List<String>>?) {
        // The result may arrive after the fragment was detached; getString on a detached fragment
        // throws, so it stops here.
        if (!isAdded) return
        progress?.visibility = View.GONE
        // orEmpty gives an empty list both for a null result and for a null body.
        val rows = result?.body.orEmpty()
        when {
            // Failure is checked before emptiness, so a failed result with an empty body shows
            // not_connected, not list_is_empty.
            result == null || !result.isOk -> showMessage(getString(R.string.not_connected))
            rows.isEmpty() -> showMessage(getString(R.string.list_is_empty))
            else -> list?.adapter = LinesAdapter(rows)
        }
    }

    /**
     * The message sits centred over the list, which stays without an adapter.
     */
    private fun showMessage(text: String) {
        message?.text = text
        message?.visibility = View.VISIBLE
    }

    /**
     * Every row is a plain TextView showing one string, all styled the same.
     */
    private class LinesAdapter(private val rows: List<String>) : RecyclerView.Adapter<ViewHolder>() {
        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val row = TextView(parent.context)
            row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            row.setPadding(getDp(16), getDp(14), getDp(16), getDp(14))
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            row.setTextColor(ContextCompat.getColor(parent.context, R.color.color_black))
            return ViewHolder(row)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            (holder.itemView as TextView).text = rows[position]
        }
    }
}

/*
 * Gathers the shared-media messages of every chat id in the USER_PHONE_NUMBER_FOR_MEDIA array from
 * StorageService and merges them newest first. It inserts a date marker message before each new
 * month and shows the result in a three-column grid, where marker rows span the full width. The
 * adapter's list is the one source for taps: a tap opens the item's file through the app's
 * FileProvider, and a long press toggles the item in the adapter's selectedMssagesList.
 */
package com.zalrebex.project.screens.shared.media

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.interfaces.BaseClickListeners
import com.zalrebex.project.screens.shared.media.adapter.SharedMediaAdapter
import com.zalrebex.project.utils.DateTimeUtils
import java.io.File
import res.IdRes
import res.LayoutRes
import res.StringRes

/**
 * The shared media of the chats named in the USER_PHONE_NUMBER_FOR_MEDIA extra: their pictures, videos,
 * voice messages and files, newest first, in a grid under a header for each month. A tap opens the item,
 * a long press selects it.
 */
class SharedMediaActivity : AppCompatActivity(), BaseClickListeners {
    lateinit var adapter: SharedMediaAdapter
    lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.base_fragment_activity)
        setSupportActionBar(findViewById<Toolbar>(IdRes.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(StringRes.shared_media_title)
        adapter = SharedMediaAdapter(this, this)
        // A missing extra gives an empty array and so an empty grid. Messages from several chats
        // are merged before sorting, so a month spread over chats gets one header, not one per
        // chat.
        adapter.setData(withMonthHeaders(intent.getStringArrayExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA).orEmpty()
            .flatMap { StorageService.getSharedMediaMessages(it) }.sortedByDescending { it.time }))
        val grid = GridLayoutManager(this, COLUMNS)
        grid.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Date rows take all COLUMNS spans, so each month starts on a new grid row; media
            // items take one span each.
            override fun getSpanSize(position: Int) = if (adapter.getItemViewType(position) == SharedMediaAdapter.DATE_TYPE) COLUMNS else 1
        }
        recyclerView = RecyclerView(this)
        recyclerView.layoutManager = grid
        recyclerView.adapter = adapter
        findViewById<FrameLayout>(IdRes.fragment_container).addView(recyclerView)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /** The messages (newest first) with a date row before the first one of each month. */
    private fun withMonthHeaders(messages: List<ZangiMessage>): MutableList<ZangiMessage> {
        val list = ArrayList<ZangiMessage>()
        var month = ""
        for (message in messages) {
            val name = DateTimeUtils.getDateWithMonthNameForSharedItems(message.time)
            // Headers rely on the input being sorted: each month's messages must sit next to each
            // other, or the month would get a header for each separate run.
            if (name != month) {
                month = name
                // The header is a new ZangiMessage flagged as a date, carrying the time of the
                // month's newest message.
                list.add(ZangiMessage().apply { time = message.time; isSharedMediaMessageTypeIsDate = true })
            }
            list.add(message)
        }
        return list
    }

    /** Opens the item's file in the device's viewer for its kind. */
    override fun OnClickListener(view: View, position: Int) {
        val message = adapter.getItem(position)
        val path = message.filePath ?: return
        val type = when (message.messageType) {
            MessageType.image -> "image/*"
            MessageType.video -> "video/*"
            MessageType.voice -> "audio/*"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(path).extension.lowercase()) ?: "*/*"
        }
        // getUriForFile throws IllegalArgumentException for a path outside the provider's
        // configured roots; the tap then does nothing.
        val uri = try {
            FileProvider.getUriForFile(this, MainApplication.sharedInstance.getApplicationId() + ".provider", File(path))
        } catch (e: IllegalArgumentException) {
            return
        }
        // The read grant lets the chosen viewer open the content URI.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // When no app can open the intent, nothing happens instead of an
        // ActivityNotFoundException.
        if (intent.resolveActivity(packageManager) != null) startActivity(intent)
    }

    override fun OnLongClickListener(view: View, position: Int) {
        val message = adapter.getItem(position)
        // remove returns false when the item was not selected, so this one line toggles the
        // selection.
        if (!adapter.selectedMssagesList.remove(message)) adapter.selectedMssagesList.add(message)
        adapter.notifyItemChanged(position)
    }

    companion object {
        private const val COLUMNS = 3
    }
}

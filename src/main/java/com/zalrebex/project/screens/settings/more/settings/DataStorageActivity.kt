/*
 * Builds two views in code, a usage line and a clear button, and places them under the toolbar.
 * The usage line is filled when the activity is created and again after every clear. Usage is the
 * total size of the files under PathManager.ZANGI_DIR. Clearing empties CACHE_DIR and TEMP_DIR and
 * the in-memory cache, then counts again.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.text.format.Formatter
import android.util.TypedValue
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.screens.setContentUnderToolbar
import java.io.File

/** Data and storage: how much room the app's media take, and clearing its cache and temporary files. */
class DataStorageActivity : AppCompatActivity() {
    /**
     * Set in onCreate before showUsed first reads it; clearCache can only run from the button,
     * after that.
     */
    private lateinit var usedText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        usedText = TextView(this).apply {
            id = R.id.storage_used_text
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(ContextCompat.getColor(context, R.color.color_black))
            setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
        }
        val clear = Button(this).apply {
            id = R.id.storage_clear_cache
            setText(R.string.clear_cache_text)
            setOnClickListener { clearCache() }
        }
        setContentUnderToolbar(usedText, clear)
        setTitle(R.string.data_storage)
        showUsed()
    }

    /**
     * The toolbar's Up arrow just closes this activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun showUsed() {
        // Only files are summed, not directories' own entries; two files of 1000 and 24 bytes give
        // 1024, which formatFileSize turns into a readable size.
        val used = File(PathManager.ZANGI_DIR).walkBottomUp().filter { it.isFile }.sumOf { it.length() }
        usedText.text = getString(R.string.storage_used_text, Formatter.formatFileSize(this, used))
    }

    /** Deletes the cached and temporary files and the images kept in memory. */
    private fun clearCache() {
        // Only the directories' contents are deleted, so the directories themselves remain;
        // listFiles gives null when the path is not a readable directory, and the safe call then
        // skips it.
        listOf(PathManager.CACHE_DIR, PathManager.TEMP_DIR).forEach { dir ->
            File(dir).listFiles()?.forEach { it.deleteRecursively() }
        }
        CacheManager.removeAllCache()
        // Counts again so the shown size reflects what was just deleted.
        showUsed()
    }
}

package com.zalrebex.project.screens.stikers

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.screens.settings.more.settings.LinesListFragment

/** The sticker store: the sticker packs the app's server offers. */
class StickersTabActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val toolbar = Toolbar(this).apply {
            id = R.id.toolbar
            setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
            setTitleTextColor(ContextCompat.getColor(context, R.color.color_white))
        }
        root.addView(toolbar)
        root.addView(FrameLayout(this).apply { id = R.id.container_view })
        setContentView(root)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container_view, StickerPacksFragment()).commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /** The packs, one a row. */
    class StickerPacksFragment : LinesListFragment() {
        override val titleId = R.string.stickers_store_text

        override fun load() = ZangiHTTPServices.getInstance().getStickerPackages(false)
    }
}

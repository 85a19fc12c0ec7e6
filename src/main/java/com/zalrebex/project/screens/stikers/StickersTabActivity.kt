/*
 * An activity showing the sticker pack list. Before the base onCreate runs, it names
 * StickerPacksFragment in the intent's FRAGMENT_CLASS extra. That fragment gives the screen its
 * title and loads the packs through the HTTP service.
 */
package com.zalrebex.project.screens.stikers

import android.os.Bundle
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.settings.more.settings.LinesListFragment

/** The sticker store: the sticker packs the app's server offers. */
class StickersTabActivity : BaseFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Overwrites any FRAGMENT_CLASS extra the intent came with.
        intent.putExtra(FRAGMENT_CLASS, StickerPacksFragment::class.java.name)
        super.onCreate(savedInstanceState)
    }

    /** The packs, one a row. */
    class StickerPacksFragment : LinesListFragment() {
        override val titleId = R.string.stickers_store_text

        override fun load() = ZangiHTTPServices.getInstance().getStickerPackages(false)
    }
}

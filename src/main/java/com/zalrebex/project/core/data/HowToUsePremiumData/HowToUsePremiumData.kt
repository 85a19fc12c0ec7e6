/*
 * Supplies the how-to-use-premium page's rows as a fixed list of six string-resource items in
 * display order: three heading-and-paragraph pairs. readData returns the list typed as Any, so a
 * caller casts it back to a list of HowToUsePremiumItem. Nothing is read from storage.
 */
package com.zalrebex.project.core.data.HowToUsePremiumData

import com.zalrebex.project.R

/** The how-to-use-premium page's rows: each premium feature's heading and how to use it. */
class HowToUsePremiumData : HowToUsePremiumDataSource {

    override suspend fun readData(): Any = listOf(
        HowToUsePremiumItem(HowToUsePremiumItemType.TITLE_TYPE, R.string.how_to_use_premium_hide_title),
        HowToUsePremiumItem(HowToUsePremiumItemType.TEXT_TYPE, R.string.how_to_use_premium_hide_text),
        HowToUsePremiumItem(HowToUsePremiumItemType.TITLE_TYPE, R.string.how_to_use_premium_delete_title),
        HowToUsePremiumItem(HowToUsePremiumItemType.TEXT_TYPE, R.string.how_to_use_premium_delete_text),
        HowToUsePremiumItem(HowToUsePremiumItemType.TITLE_TYPE, R.string.how_to_use_premium_files_title),
        HowToUsePremiumItem(HowToUsePremiumItemType.TEXT_TYPE, R.string.how_to_use_premium_files_text)
    )
}

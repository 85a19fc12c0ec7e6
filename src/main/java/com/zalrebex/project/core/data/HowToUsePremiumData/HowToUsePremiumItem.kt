package com.zalrebex.project.core.data.HowToUsePremiumData

/** One row of the how-to-use-premium page: a heading or a paragraph (a string resource). */
class HowToUsePremiumItem(val type: HowToUsePremiumItemType, val textId: Int)

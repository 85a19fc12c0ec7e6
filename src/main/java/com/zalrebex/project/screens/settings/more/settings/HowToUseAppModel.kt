package com.zalrebex.project.screens.settings.more.settings

/** What a how-to-use row shows: a text (its size, weight and colour resource) or an image. */
class HowToUseAppModel {
    var type: HowToUseAppEnum = HowToUseAppEnum.TEXT_TYPE
    var text: String? = null
    var isBold: Boolean = false
    var textSize: Float = 17F
    /** A colour resource; 0 keeps the default text colour. */
    var textColor: Int = 0
    var imageId: Int = 0
}

enum class HowToUseAppEnum {
    TEXT_TYPE,
    IMAGE_TYPE
}

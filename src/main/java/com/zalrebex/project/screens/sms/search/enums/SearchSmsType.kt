package com.zalrebex.project.screens.sms.search.enums

/**
 * The rows of the chats search's file filters, as a found message's view type (msgTypeBySearch);
 * the values stay clear of ObjTypesEnum's ordinals, the other view types.
 */
enum class SearchSmsType(private val value: Int) {
    DOCUMENT_TYPE(100),
    MEDIA_ITEM(101),
    AUDIO_TYPE(102);

    fun getValue(): Int = value
}

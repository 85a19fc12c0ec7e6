package com.zalrebex.project.core.data.conversationVisibilityData

import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.services.impl.ZangiConfigurationService

/**
 * The hide-conversation settings: the code and whether hiding is on, in the configuration store;
 * the hidden chats' jids in the database, where StorageService's visible and hidden chat lists
 * read them.
 */
class ConversationVisibilityData : ConversationVisibilityDataSource {
    private val config = ZangiConfigurationService

    override suspend fun writeCode(code: String?) = config.putString(CODE, code, true)

    override suspend fun readCodeAsync(): String? = readCode()

    override suspend fun writeEnabled(enabled: Boolean) = config.putBoolean(ENABLE, enabled, true)

    override suspend fun readEnabledAsync(): Boolean = readEnable()

    override fun readCode(): String? = config.getString(CODE, null)

    override fun readEnable(): Boolean = config.getBoolean(ENABLE, false)

    override suspend fun addVisibilityStatus(id: String?) = ConversationDao.setHidden(id, true)

    /** Whether the chat with this jid is hidden. */
    override fun getVisibilityStatus(id: String?): Boolean = ConversationDao.isHidden(id)

    override suspend fun deleteVisibilityStatus(id: String?) = ConversationDao.setHidden(id, false)

    override suspend fun clearVisibilityStatus() = ConversationDao.clearHidden()

    /** Turns hiding off, forgets the code and shows every chat again, as for a new account. */
    override suspend fun resetHideConversationOldData() {
        writeEnabled(false)
        writeCode(null)
        clearVisibilityStatus()
    }

    private companion object {
        const val CODE = "HIDE_CONVERSATION_CODE"
        const val ENABLE = "HIDE_CONVERSATION_ENABLE"
    }
}

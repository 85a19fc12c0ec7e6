package com.zalrebex.project.core.data.conversationVisibilityData

import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import kotlinx.coroutines.runBlocking

/** The hide-conversation settings as the screens use them: the code, the on switch and the hidden chats. */
class ConversationVisibilityRepository(private val dataSource: ConversationVisibilityDataSource) {

    /** The code that shows the hidden chats when typed in the chat search. */
    val code: String?
        get() = dataSource.readCode()

    suspend fun getCodeAsync(): String? = dataSource.readCodeAsync() as String?

    suspend fun setCode(code: String?) = dataSource.writeCode(code)

    fun getConversationPassCodeIsEnable(): Boolean = dataSource.readEnable()

    suspend fun isEnableCode(): Boolean = dataSource.readEnabledAsync() as Boolean

    fun setEnable(enabled: Boolean) = runBlocking { dataSource.writeEnabled(enabled) }

    suspend fun setEnableAsync(enabled: Boolean) = dataSource.writeEnabled(enabled)

    /** Whether the chat with this jid is shown (not hidden). */
    fun getVisibility(id: String?): Boolean = !dataSource.getVisibilityStatus(id)

    /** Hides the chat with this jid. */
    suspend fun setVisibilityStatus(id: String?) = dataSource.addVisibilityStatus(id)

    suspend fun removeVisibilityStatus(id: String?) = dataSource.deleteVisibilityStatus(id)

    suspend fun clearVisibilityStatus() = dataSource.clearVisibilityStatus()

    fun resetHideConversationOldData() = runBlocking { dataSource.resetHideConversationOldData() }

    /** The code, the on switch and the hidden jids, as resetAllData takes them back. */
    fun getAllData(): Map<String, Any> {
        val data = HashMap<String, Any>()
        code?.let { data[CODE] = it }
        data[ENABLE] = getConversationPassCodeIsEnable()
        data[HIDDEN] = ConversationDao.hiddenIds()
        return data
    }

    /** Puts back what getAllData gave. */
    fun resetAllData(data: Map<String, Any>) = runBlocking {
        dataSource.writeCode(data[CODE] as? String)
        dataSource.writeEnabled(data[ENABLE] as? Boolean ?: false)
        dataSource.clearVisibilityStatus()
        (data[HIDDEN] as? Collection<*>)?.forEach { dataSource.addVisibilityStatus(it as? String) }
    }

    private companion object {
        const val CODE = "code"
        const val ENABLE = "enable"
        const val HIDDEN = "hidden"
    }
}

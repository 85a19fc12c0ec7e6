/*
 * These tests run StorageService under Robolectric. They cover chat ordering and pinning, hiding
 * chats through ConversationVisibilityRepository, settings shared with SoundVibrateHelperUtils,
 * and status and pin updates on messages. They also cover file and text searches, call history,
 * and contact numbers. The helpers chat and message save a record as soon as they build it, so
 * each test reads back through StorageService what it has just written. The expected orders come
 * from lastUpdateDate for chats and startTime for calls.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.data.conversationVisibilityData.ConversationVisibilityData
import com.zalrebex.project.core.data.conversationVisibilityData.ConversationVisibilityRepository
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.fileWorker.MessageStatus
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.SoundVibrateHelperUtils
import com.zalrebex.project.screens.sms.ZPinnedMessageType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageServiceTest {

    /**
     * Builds a chat whose display number is the jid with a plus, and saves it at once.
     */
    private fun chat(jid: String, updated: Long) = Conversation().also {
        it.conversationJid = jid
        it.displayNumber = "+$jid"
        it.lastUpdateDate = updated
        StorageService.updateConversation(it)
    }

    private fun message(msgId: String, chat: String, type: MessageType = MessageType.text, text: String? = null) = ZangiMessage().also {
        it.msgId = msgId
        it.chat = chat
        it.messageType = type
        it.msg = text
        // The time is derived from the msgId's hash, so every message gets a fixed, distinct time
        // without a clock.
        it.time = msgId.hashCode().toLong()
        StorageService.updateMessage(it)
    }

    /**
     * Reduces chats to their jids so that orders can be compared as lists.
     */
    private fun jids(list: List<Conversation>) = list.map { it.conversationJid }

    @Test
    fun chatsListPinnedFirstThenNewest() {
        chat("111", 100)
        chat("222", 300)
        val third = chat("333", 200)
        chat("444", 50)
        // Unpinned chats are sorted by lastUpdateDate, newest first: 300, 200, 100, 50.
        assertEquals(listOf("222", "333", "111", "444"), jids(StorageService.getConversations()))

        // Chat 444 is read back from storage because the test holds no object for it.
        StorageService.updateConversationPinned(StorageService.getConversationItemByChat("444")!!, true)
        StorageService.updateConversationPinned(third, true)
        // The pin flag is also set on the object passed in, not only in storage.
        assertTrue(third.isPinned)
        // Pinned chats come first; unpinned chats keep newest-first order after them.
        assertEquals(listOf("333", "444", "222", "111"), jids(StorageService.getConversations()))

        StorageService.updateConversationPinned(third, false)
        // Once unpinned, 333 returns to its place by date, between 222 (300) and 111 (100).
        assertEquals(listOf("444", "222", "333", "111"), jids(StorageService.getConversations()))
        // A chat with a number outside the contacts is no server chat (its messages take taps); its id is its jid.
        val loaded = StorageService.getConversationItemByChat("111")!!
        assertFalse(loaded.isFromServer)
        assertEquals("111", loaded.conversationId)
        // The name falls back to the display number "+111" that the helper set.
        assertEquals("+111", loaded.name)
    }

    @Test
    fun hidingThroughTheRepositoryMovesAChatToTheHiddenList() = runBlocking {
        chat("111", 100)
        chat("222", 200)
        // The code is enabled and set before chat 222 is hidden.
        val repository = ConversationVisibilityRepository(ConversationVisibilityData())
        repository.setEnableAsync(true)
        repository.setCode("1379")
        repository.setVisibilityStatus("222")

        // Hidden chats are left out of the visible list.
        assertEquals(listOf("111"), jids(StorageService.getVisibilityConversations()))
        val hidden = StorageService.getOnlyHidedConversations()
        assertEquals(listOf("222"), jids(hidden))
        // A hidden chat has visibilityStatus 1, and a shown chat has 0.
        assertEquals(1, hidden[0].visibilityStatus)
        assertEquals(0, StorageService.getConversationItemByChat("111")!!.visibilityStatus)
        // getConversations still returns hidden chats, in date order.
        assertEquals(listOf("222", "111"), jids(StorageService.getConversations()))
        assertFalse(repository.getVisibility("222"))
        assertTrue(repository.isEnableCode())
        assertEquals("1379", repository.code)

        // What getAllData gives, resetAllData puts back after an old user's data is reset.
        val saved = repository.getAllData()
        // The reset clears the passcode switch, the code and every hidden chat.
        repository.resetHideConversationOldData()
        assertFalse(repository.getConversationPassCodeIsEnable())
        assertNull(repository.getCodeAsync())
        assertTrue(StorageService.getOnlyHidedConversations().isEmpty())
        // Restoring the saved data brings back both the hidden chat and the code.
        repository.resetAllData(saved)
        assertEquals(listOf("222"), jids(StorageService.getOnlyHidedConversations()))
        assertEquals("1379", repository.getCodeAsync())

        // Un-hiding puts 222 back into the visible list, ahead of 111 by date.
        repository.removeVisibilityStatus("222")
        assertEquals(listOf("222", "111"), jids(StorageService.getVisibilityConversations()))
    }

    @Test
    fun settingsReadBackAsWrittenThroughEitherStore() {
        // Unset keys return the default given by the caller.
        assertTrue(StorageService.getBooleanSetting("com.zalrebex.dial.MESSAGE_SOUND", true))
        assertFalse(SoundVibrateHelperUtils.getSettings("com.zalrebex.dial.LIGHT_SCREEN_FOR_MESSAGES", false))

        SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.MESSAGE_SOUND", "false")
        StorageService.setSettings("com.zalrebex.dial.LIGHT_SCREEN_FOR_MESSAGES", "true")
        // A string written through either store reads back as a boolean through the other.
        assertFalse(StorageService.getBooleanSetting("com.zalrebex.dial.MESSAGE_SOUND", true))
        assertTrue(SoundVibrateHelperUtils.getSettings("com.zalrebex.dial.LIGHT_SCREEN_FOR_MESSAGES", false))

        SoundVibrateHelperUtils.setSettings("com.zalrebex.dial.MESSAGE_SOUND", "true")
        assertTrue(StorageService.getBooleanSetting("com.zalrebex.dial.MESSAGE_SOUND", false))
    }

    @Test
    fun statusAndPinUpdatesReadBack() {
        val conversation = chat("111", 100)
        val mine = message("m1", "111", text = "hello")
        val theirs = message("m2", "111", text = "hi")
        // A message saved without a status reads back as pending.
        assertEquals(MessageStatus.pending, StorageService.getMessageById("m1")!!.status)

        mine.status = MessageStatus.seen
        // Only the status is written here, and it reads back as seen.
        StorageService.updateMessageStatus(mine)
        assertEquals(MessageStatus.seen, StorageService.getMessageById("m1")!!.status)

        mine.pinnedType = ZPinnedMessageType.PIN_SENT
        mine.pinnedTime = 5
        theirs.pinnedType = ZPinnedMessageType.PIN_RECEIVED
        theirs.pinnedTime = 6
        // Pin fields are saved with a full updateMessage, after which both messages are in the
        // chat's pinned list.
        StorageService.updateMessage(mine)
        StorageService.updateMessage(theirs)
        assertEquals(listOf("m1", "m2"), StorageService.getConversationItemByChat("111")!!.pinnedMessagesList.map { it.msgId })

        StorageService.unpinAllPinnedMessagesPinnedOnlyByMe("111")
        // This call turns the PIN_RECEIVED message m2 into UNPIN and leaves the PIN_SENT message
        // m1 pinned.
        assertEquals(ZPinnedMessageType.UNPIN, StorageService.getMessageById("m2")!!.pinnedType)
        assertEquals(listOf("m1"), StorageService.getConversationItemByChat("111")!!.pinnedMessagesList.map { it.msgId })

        StorageService.unpinAllPinnedMessages("111")
        assertTrue(StorageService.getConversationItemByChat("111")!!.pinnedMessagesList.isEmpty())
        // Unpinning every message leaves each message's status unchanged.
        assertEquals(MessageStatus.seen, StorageService.getMessageById("m1")!!.status)

        // The last message set on the chat is read back with it; deleting the chat takes its messages.
        StorageService.setConversationLastMessage(conversation, theirs, null)
        // The last message set on the chat comes back in zangiMessages.
        assertEquals("hi", StorageService.getConversationItemByChat("111")!!.zangiMessages.msg)
        StorageService.deleteConversation(conversation)
        assertNull(StorageService.getConversationItemByChat("111"))
        assertNull(StorageService.getMessageById("m1"))
    }

    @Test
    fun fileSearchesTellGifsFromImagesAndCarryTheirChat() {
        chat("111", 100)
        // ext and extra are set after the helper has already saved the message, so it is saved
        // again under the same msgId.
        message("g1", "111", MessageType.image).also { it.ext = "gif"; it.extra = "gif-id"; StorageService.updateMessage(it) }
        message("i1", "111", MessageType.image)
        message("t1", "111", text = "see https://example.org")
        message("t2", "111", text = "50% off")

        // Only the image with a gif extension counts as a GIF, and it has the extra that
        // isValidGif needs.
        assertEquals(listOf("g1"), StorageService.getAllGifFile().map { it.msgId })
        assertTrue(StorageService.getAllGifFile()[0].isValidGif)
        // With an empty key, the plain image is found and the GIF is not.
        assertEquals(listOf("i1"), StorageService.getAllImageFile("").map { it.msgId })
        // Only the text containing a URL is reported as a link message.
        assertEquals(listOf("t1"), StorageService.getAllMessagesWithLinks("").map { it.msgId })
        // A % in the key is matched literally.
        val found = StorageService.getSearchMessages("0%")
        assertEquals(listOf("t2"), found.map { it.msgId })
        // Each search result carries its chat.
        assertEquals("111", found[0].conversation.conversationJid)
    }

    @Test
    fun callHistoryNewestFirstAndRemovedByRowId() {
        fun call(callId: String, start: Long, status: RecentStatus) = ZangiRecent().also {
            it.callId = callId
            it.displayNumber = "+111"
            it.startTime = start
            it.status = status
            // addRecent returns true for each new call.
            assertTrue(StorageService.addRecent(it))
        }
        call("c1", 100, RecentStatus.MISSED)
        val answered = call("c2", 200, RecentStatus.INCOMING)
        assertTrue(StorageService.isRecentExist("c1"))
        // History is sorted by startTime, newest first: 200, then 100.
        assertEquals(listOf("c2", "c1"), StorageService.getRecentHistory().map { it.callId })
        // The missed list holds only MISSED calls.
        assertEquals(listOf("c1"), StorageService.getRecentMissedHistory().map { it.callId })

        // The end time comes first and the call id second.
        StorageService.updateRecentEndTime(260, "c2")
        assertEquals(260, StorageService.getRecentByCallId("c2")!!.endTime)
        // Removal takes the row id as a string, and that id was set on the object when it was
        // added.
        StorageService.removeRecent(answered.id.toString())
        assertEquals(listOf("c1"), StorageService.getRecentHistory().map { it.callId })
    }

    @Test
    fun checkedNumbersAreStoredAsAppUsersOrNot() {
        val internal = ContactNumberDao.createInternalNumberIfNeeded("37455123456", null)
        StorageService.addOrUpdateContactNumber(internal)
        // A lookup by a formatted number with a plus and spaces finds the stored number, and it is
        // marked as an app user.
        assertTrue(StorageService.getContactNumber("+374 55 123456")!!.isZangi)

        ContactNumberDao.createContactNumberIfNeeded("37455123456", null)
        // createContactNumberIfNeeded, called on the same number, leaves it marked as not an app
        // user.
        assertFalse(ContactNumberDao.getContactNumber("37455123456")!!.isZangi)
        // A number that was never stored gives null.
        assertNull(StorageService.getContactNumber("37499000000"))
    }
}

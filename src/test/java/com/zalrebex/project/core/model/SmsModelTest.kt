/*
 * These plain JUnit tests check what the sms model classes work out from their own fields: row
 * types and value lookups for message kinds, GIF detection, file info parsed from JSON, album
 * parts, and group roles. Each test builds objects in memory, sets a few fields, and asserts on
 * derived getters, so no storage, Android runtime or network is involved.
 */
package com.zalrebex.project.core.model

import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.Group
import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class SmsModelTest {

    /**
     * Builds an unsaved message of the given kind, with a null msgId unless one is given.
     */
    private fun message(type: MessageType, msgId: String? = null) =
        ZangiMessage().apply { messageType = type; this.msgId = msgId }

    @Test
    fun rowTypeFollowsTheMessageKind() {
        // The false argument is passed in every case; under it, unread maps to 126, the four group
        // events share 122, system maps to 131 and image maps to 100.
        assertEquals(126, message(MessageType.unread).getMsgStrictType(false))
        for (event in listOf(MessageType.group_create, MessageType.kick, MessageType.delete, MessageType.pin)) {
            // The kind's name is the assertion message, so a failure names the kind that mapped
            // wrongly.
            assertEquals(event.name, 122, message(event).getMsgStrictType(false))
        }
        assertEquals(131, message(MessageType.system).getMsgStrictType(false))
        assertEquals(100, message(MessageType.image).getMsgStrictType(false))
    }

    @Test
    fun groupEventsLieInTheRangeTheChatTestsAndValuesRoundTrip() {
        // Kotlin's inclusive range runs from group_create's value through kick's value.
        val range = MessageType.group_create.value..MessageType.kick.value
        val events = listOf(MessageType.join, MessageType.leave, MessageType.changename, MessageType.change_avatar)
        assertTrue(events.all { it.value in range })
        // Only these six kinds may fall inside the range, so a new kind given a value between them
        // fails this check.
        assertTrue(MessageType.values().filter { it.value in range }.all { it == MessageType.group_create || it == MessageType.kick || it in events })
        // fromValue must return the same entry for every value, which needs each kind's value to
        // be distinct.
        assertTrue(MessageType.values().all { MessageType.fromValue(it.value) == it })
    }

    @Test
    fun aGifIsAnImageWithTheGifExtensionAndIsShownOnlyWithItsId() {
        // The upper-case "GIF" still counts, so the extension is compared without regard to case.
        val gif = message(MessageType.image).apply { ext = "GIF" }
        assertTrue(gif.isGif)
        // isValidGif also needs extra to be set; extra is still unset at this point.
        assertFalse(gif.isValidGif)
        gif.extra = "abc123"
        assertTrue(gif.isValidGif)
        // A video with a gif extension and an extra is not a GIF, so the kind must also be image.
        assertFalse(message(MessageType.video).apply { ext = "gif"; extra = "x" }.isGif)
    }

    @Test
    fun fileInfoIsReadFromMsgInfoAndAlbumPartsAreReplacedByMsgId() {
        val file = message(MessageType.file).apply { msgInfo = """{"fileName":"report","fileType":"pdf","fileSize":12}""" }
        assertEquals("report", file.fileName)
        assertEquals("pdf", file.zangiFileInfo!!.fileType)
        file.msgInfo = "not json"
        // Text that is not JSON gives a null file info instead of throwing.
        assertNull(file.zangiFileInfo)

        val album = message(MessageType.image, "a")
        album.addToCombinedMessages(listOf(message(MessageType.image, "p1"), message(MessageType.image, "p2")))
        val newPart = message(MessageType.image, "p2")
        // The part whose msgId matches ("p2") is replaced in place at its index, 1, and the call
        // returns true.
        assertTrue(album.updateCombinedMessage(newPart))
        assertSame(newPart, album.combinedMessages[1])
        // No part has the msgId "other", so nothing changes and the call returns false.
        assertFalse(album.updateCombinedMessage(message(MessageType.image, "other")))
    }

    @Test
    fun groupRolesComeFromTheMembersAndActualMembersIsACopyWithoutLeftMembers() {
        val owner = GroupMember("+1", MemberRole.OWNER)
        val left = GroupMember("+2", MemberRole.DELETED)
        val admin = GroupMember("+3", MemberRole.ADMIN)
        val group = Group().apply { allMembers = mutableListOf(owner, left, admin) }
        val chat = Conversation().apply { setGroup(group) }

        val actual = group.actualMembers
        // The DELETED member is filtered out, and the remaining members keep their order.
        assertEquals(listOf(owner, admin), actual)
        actual.remove(owner)
        // Removing from actualMembers leaves allMembers at 3, so the list is a separate copy.
        assertEquals(3, group.allMembers.size)
        assertSame(owner, chat.owner)
        assertEquals(MemberRole.ADMIN, chat.getMemberType("+3"))
        // A number that no member has gives a null role.
        assertNull(chat.getMemberType("+9"))
    }
}

/*
 * Runs the chat search screen's filtering on a background dispatcher and passes the result list to
 * the adapter delegate on the main thread. performFiltering cancels the previous search job and
 * starts filterChats, which takes one of four paths: the initial conversation list for an empty
 * key with no filter, unread conversations, a cached and progressively narrowed list of file
 * messages for media filters, or a combined search of chats, phone contacts and messages. Results
 * are flat lists in which ObjTypesEnum title markers come before each non-empty section. The
 * file-filter caches and tempSearchKey persist between calls, so consecutive keystrokes narrow the
 * previous result instead of querying storage again. Helpers that read the hidden-conversation
 * setting drop conversations hidden behind the pass code.
 */
package com.zalrebex.project.screens.sms.search

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.adapter.ChatSearchAdapter
import com.zalrebex.project.core.enums.ObjTypesEnum
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.screens.settings.premium.PremiumOverInfoPage
import com.zalrebex.project.screens.sms.search.enums.FilterType
import com.zalrebex.project.services.PassCodeController
import java.util.stream.Collectors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchChatHelper {

    /**
     * Set true only when filterChats falls back to the initial conversation list, and reset to
     * false at the start of every filterChats run.
     */
    var isEmpty: Boolean = false
    /**
     * Read once at construction. filterContacts uses it to bring contact numbers into E.164 form,
     * with null replaced by an empty string.
     */
    val mZipCode = ZangiEngineUtils.getZipCode()
    private var searchJob: Job? = null
    /**
     * SupervisorJob keeps one failed search from cancelling the scope, so later searches can still
     * launch. cancelJod cancels the scope for good.
     */
    private val searchScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    var filterType: FilterType = FilterType.NONE
    /**
     * Holds the full loadFiles result for the current media filter. It is loaded once and reused
     * until clearFileSearchDataLists empties it.
     */
    var firstFileFilterList: List<ZangiMessage> = ArrayList()
    /**
     * Holds the result for the latest key under the media filter. It is narrowed further when the
     * next key extends tempSearchKey.
     */
    var lastFileFilterList: List<ZangiMessage> = ArrayList()
    /**
     * Holds the key of the previous media-filter search, which is compared with the next key to
     * choose which cached list to search.
     */
    var tempSearchKey: String = ""
    var delegate: ChatSearchAdapter.ChatSearchAdapterDelegate? = null
    /**
     * When true, conversations flagged isKicked are dropped before chat matching.
     */
    var removeLeftGroups = false

    /**
     * Runs on searchScope's Default dispatcher. performFiltering delivers the returned list
     * through buildFilterResults.
     */
    private suspend fun filterChats(constraint: CharSequence): ArrayList<Any> = coroutineScope {
        val filterString = constraint.toString()
        val chatMembers = HashMap<String, Any>()
        val filteredList: MutableList<Any> = ArrayList()
        isEmpty = false
        // && binds before ||, so this branch runs for any non-empty key, and also for any filter
        // other than NONE even when the key is empty.
        if (!TextUtils.isEmpty(filterString) && filterString != "" || filterType != FilterType.NONE) {
            if (filterType == FilterType.NONE) {
                clearFileSearchDataLists()
                // When the key is the hidden-conversation code, the list holding the hidden
                // conversations (or nothing, after the premium prompt) is delivered at once. The
                // search then goes on and appends sections to that same list, which
                // performFiltering delivers again.
                if (handleHideFuture(filterString, filteredList)) {
                    buildFilterResults(filteredList, filterString)
                }
            } else if (filterType == FilterType.UNREAD) {
                clearFileSearchDataLists()
                // Unread conversations are queried with the raw key and do not use the file
                // caches, so those caches are emptied first.
                val conversations = StorageService.getAllUnReadConversations(filterString)
                if (conversations.isNotEmpty()) {
                    setTitle(filterType, filteredList)
                    filteredList.addAll(conversations)
                }
                return@coroutineScope filteredList as ArrayList<Any>
            } else {
                // Loaded with an empty key so the cache holds every file of the type. Both fields
                // start out as the same instance.
                if (firstFileFilterList.isEmpty()) {
                    var allFiles = withContext(Dispatchers.Default) {
                        loadFiles(filterType, "")
                    }
                    if (allFiles.isNotEmpty()) {
                        allFiles = filterMessagesByHiddenConversation(allFiles)
                    }
                    firstFileFilterList = allFiles
                    lastFileFilterList = allFiles
                }

                // Example: after "ca", typing "cat" searches the previous matches, while replacing
                // it with "do" searches the full cache again. Because tempSearchKey starts empty,
                // the first key searches lastFileFilterList, which at that point equals the full
                // cache.
                lastFileFilterList = withContext(Dispatchers.IO) {
                    when {
                        filterString.isEmpty() -> firstFileFilterList
                        !filterString.startsWith(tempSearchKey, ignoreCase = true) -> searchListParallelAndCheckApiLevel(firstFileFilterList, filterString)
                        else -> searchListParallelAndCheckApiLevel(lastFileFilterList, filterString)
                    }
                }
                if (lastFileFilterList.isNotEmpty()) {
                    setTitle(filterType, filteredList)
                    filteredList.addAll(lastFileFilterList)
                }
                // Stored only on this path, so the unread and NONE paths leave the previous media
                // key in place.
                tempSearchKey = filterString
                return@coroutineScope filteredList as ArrayList<Any>
            }

            // Conversations and messages load concurrently in this coroutineScope. A failure in
            // either cancels the other and propagates out of filterChats.
            val conversationsDeferred = async { loadConversations() }
            val messagesDeferred = async { loadMessages(filterString, filterType) }

            // Must run before chatContactsDeferred starts, because it removes kicked groups in
            // place from the same list that filterChatContacts then reads.
            filterConversations(conversationsDeferred.await(), removeLeftGroups)

            val chatContactsDeferred = async {
                filterChatContacts(
                    filterString,
                    conversationsDeferred.await(),
                    chatMembers
                )
            }
            val filteredMessages = messagesDeferred.await().run {
                if (isNotEmpty()) filterMessagesByHiddenConversation(this) else this
            }
            val chatContacts = chatContactsDeferred.await()
            // Runs after chat matching, because it relies on the chatMembers and chatContacts maps
            // that filterChatContacts fills.
            val contactList = filterContacts(
                filterString, mZipCode ?: "", chatContacts, chatMembers
            )
            buildFilteredList(
                filteredList,
                chatContacts.values.toList(),
                contactList,
                filteredMessages
            )
        } else {
            // An empty key with no filter shows the plain conversation list and drops the file
            // caches.
            filteredList.addAll(getInitialConversations())
            clearFileSearchDataLists()
            isEmpty = true
        }
        filteredList as ArrayList<Any>
    }

    /**
     * Empties the cached lists in place, but only when they are ArrayList instances. An emptied
     * firstFileFilterList makes the next media-filter search reload from storage. The two fields
     * can share one instance, so clearing one may clear both.
     */
    fun clearFileSearchDataLists() {
        (firstFileFilterList as? ArrayList<ZangiMessage>)?.clear()
        (lastFileFilterList as? ArrayList<ZangiMessage>)?.clear()
    }

    /**
     * Uses the same source choice as loadConversations and serves the empty-key view.
     */
    fun getInitialConversations(): List<Any> {
        return if (PassCodeController.conversationHideFutureIsEnable()) {
            ArrayList(StorageService.getVisibilityConversations())
        } else {
            ArrayList(StorageService.getConversations())
        }
    }

    // Typing the hidden-conversation code as the search key reveals the hidden conversations.
    suspend fun handleHideFuture(filterString: String, filteredList: MutableList<Any>): Boolean {
        // Active only when the hide feature is enabled and the key equals the stored code exactly,
        // case included.
        val shouldShowHiddenConversations = PassCodeController.conversationHideFutureIsEnable() &&
                filterString == PassCodeController.passCodeDataFacade.conversationConfRepository.code
        if (shouldShowHiddenConversations) {
            if (PremiumManager.isPremium()) {
                val hidedConversations = StorageService.getOnlyHidedConversations()
                if (hidedConversations.isNotEmpty()) {
                    filteredList.addAll(hidedConversations)
                    return true
                } else {
                    // A correct code with no hidden conversations returns false, so nothing is
                    // delivered early.
                    return false
                }
            } else {
                // Without premium, the feature is switched off and visibility statuses are
                // cleared. Returning true still makes the caller deliver the current, empty list.
                openPremiumInfoPage()
                PassCodeController.passCodeDataFacade.conversationConfRepository.setEnable(false)
                PassCodeController.passCodeDataFacade.conversationConfRepository.clearVisibilityStatus()
                return true
            }
        }
        return false
    }

    /**
     * Returns a new ArrayList so filterConversations can remove items without touching the storage
     * result. With the hide feature on, the list comes from getVisibilityConversations instead of
     * getConversations.
     */
    fun loadConversations(): MutableList<Conversation> {
        return if (PassCodeController.conversationHideFutureIsEnable()) {
            ArrayList(StorageService.getVisibilityConversations())
        } else {
            ArrayList(StorageService.getConversations())
        }
    }

    /**
     * Only the NONE filter searches message text. Any other type yields an empty list.
     */
    fun loadMessages(charString: String, filterType: FilterType): List<ZangiMessage> {
        return if (filterType == FilterType.NONE) {
            StorageService.getSearchMessages(charString)
        } else {
            ArrayList()
        }
    }

    /**
     * The GIF and AUDIO queries ignore searchKey. filterChats always passes an empty key and
     * narrows the result in memory. Unlisted types give an empty list.
     */
    fun loadFiles(filterType: FilterType, searchKey: String): List<ZangiMessage> {
        return when (filterType) {
            FilterType.GIF -> StorageService.getAllGifFile()
            FilterType.PHOTOS -> StorageService.getAllImageFile(searchKey)
            FilterType.VIDEOS -> StorageService.getAllVideoFile(searchKey)
            FilterType.DOCUMENT -> StorageService.getAllMessageFile(searchKey)
            FilterType.LINKS -> StorageService.getAllMessagesWithLinks(searchKey)
            FilterType.AUDIO -> StorageService.getAllAudioFile()
            else -> ArrayList()
        }
    }

    /**
     * Used below API 24. Example: 10 messages on 4 cores give chunkSize 2 and five chunks, each
     * filtered in its own IO coroutine; with fewer messages than cores, chunkSize is 1. A failing
     * chunk contributes nothing, and any other failure is printed and yields an empty list.
     */
    private suspend fun parallelSearchInFileList(listMessage: List<ZangiMessage>, searchKey: String): List<ZangiMessage> = coroutineScope {
        try {
            val processors = Runtime.getRuntime().availableProcessors()
            val chunkSize = (listMessage.size / processors).coerceAtLeast(1)
            val deferredResults = listMessage.chunked(chunkSize).map { chunk ->
                async(Dispatchers.IO) {
                    try {
                        chunk.filter {
                            it?.conversation?.name?.startsWith(searchKey, ignoreCase = true) == true ||
                                    it?.msg?.startsWith(searchKey, ignoreCase = true) == true
                        }
                    } catch (e: Exception) {
                        emptyList()
                    }
                }
            }
            // awaitAll returns results in chunk order, so matches stay in input order.
            deferredResults.awaitAll().flatten()
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * parallelStream needs API 24. It applies the same prefix test as the chunked version, on the
     * conversation name or the message text, ignoring case.
     */
    private suspend fun parallelSearchInFileListApi24(listMessage: List<ZangiMessage>, searchKey: String): List<ZangiMessage> = withContext(Dispatchers.IO)
    {
        // Parallel search using Streams
        val filteredList = listMessage.parallelStream()
            .filter { msg ->
                msg?.getConversation()?.name?.startsWith(searchKey, ignoreCase = true) == true ||
                        msg?.msg?.startsWith(searchKey, ignoreCase = true) == true
            }
            .collect(Collectors.toList())
        filteredList
    }

    private suspend fun searchInFileList(
        listMessage: List<ZangiMessage>,
        searchKey: String
    ): List<ZangiMessage> = withContext(Dispatchers.IO) {
        val finalList: MutableList<ZangiMessage> = ArrayList()
        for (msg in listMessage) {
            if (msg?.conversation?.name?.startsWith(searchKey, ignoreCase = true) == true ||
                msg?.msg?.startsWith(searchKey, ignoreCase = true) == true
            ) {
                finalList.add(msg)
            }
        }
        finalList
    }

    /**
     * Uses the stream version from API 24 (N) up and the coroutine-chunk version below it. Both
     * return matches in input order.
     */
    suspend fun searchListParallelAndCheckApiLevel(listMessage: List<ZangiMessage>, searchKey: String): List<ZangiMessage>  {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            parallelSearchInFileListApi24(listMessage,searchKey)
        } else {
            parallelSearchInFileList(listMessage,searchKey)
        }
    }


    /**
     * Mutates the given list. removeIf needs API 24, so older devices remove items through the
     * iterator.
     */
    fun filterConversations(conversations: MutableList<Conversation>, removeLeftGroups: Boolean) {
        if (removeLeftGroups) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                conversations.removeIf { conversation -> conversation.isKicked }
            } else {
                val conversationsIterator: MutableIterator<Conversation> =
                    conversations.iterator()
                while (conversationsIterator.hasNext()) {
                    if (conversationsIterator.next().isKicked) {
                        conversationsIterator.remove()
                    }
                }
            }
        }
    }

    /**
     * Appends sections in a fixed order: chat contacts, other contacts, then messages, each led by
     * its title marker. An empty section gets no title.
     */
    fun buildFilteredList(
        filteredList: MutableList<Any>,
        chatContacts: List<Conversation>,
        contactList: List<Contact>,
        filteredMessages: List<ZangiMessage>
    ) {
        if (chatContacts.isNotEmpty()) {
            filteredList.add(ObjTypesEnum.TITLE_CHAT_CONTACTS)
            filteredList.addAll(chatContacts)
        }

        if (contactList.isNotEmpty()) {
            filteredList.add(ObjTypesEnum.TITLE_OTHER_CONTACTS)
            filteredList.addAll(contactList)
        }

        if (filteredMessages.isNotEmpty()) {
            filteredList.add(ObjTypesEnum.TITLE_MESSAGES)
            filteredList.addAll(filteredMessages)
        }
    }


    /**
     * Calls the delegate on the main thread. With no delegate set, the result is dropped.
     */
    suspend fun buildFilterResults(filteredList: MutableList<Any>, searchKey: String) {
        withContext(Dispatchers.Main) {
            delegate?.onSearchFinished(filteredList, searchKey)
        }
    }

    /**
     * Adds the section title for a filter type. NONE and any other unlisted type fall back to
     * DOCUMENT_TITLE.
     */
    fun setTitle(type: FilterType, result: MutableList<Any>) {
        when (type) {
            FilterType.GIF -> result.add(ObjTypesEnum.GIF_TITLE)
            FilterType.PHOTOS -> result.add(ObjTypesEnum.PHOTOS_TITLE)
            FilterType.VIDEOS -> result.add(ObjTypesEnum.VIDEOS_TITLE)
            FilterType.DOCUMENT -> result.add(ObjTypesEnum.DOCUMENT_TITLE)
            FilterType.LINKS -> result.add(ObjTypesEnum.LINK_TITLE)
            FilterType.AUDIO -> result.add(ObjTypesEnum.AUDIO_TITLE)
            FilterType.UNREAD -> result.add(ObjTypesEnum.UNREAD_TITLE)
            else -> result.add(ObjTypesEnum.DOCUMENT_TITLE)
        }
    }



    /**
     * Returns matching chats keyed by conversationJid, so each conversation appears at most once.
     * A group matches when its name contains the key case-sensitively or starts with it ignoring
     * case. One-to-one chats go through filterIndividualChat, which records unmatched chats in
     * chatMembers for filterContacts.
     */
    fun filterChatContacts(
        charString: String, conversations: List<Conversation>,
        chatMembers: MutableMap<String, Any>
    ): Map<String, Conversation> {
        val chatContactsMap: MutableMap<String, Conversation> = HashMap()
        val putKeys: MutableList<String> = ArrayList()
        // The leading space lets a key match the start of any later word in a name, as " smi" does
        // inside "Anna Smith".
        val charStringSpace = " $charString"
        for (zangiChat in conversations) {
            if (zangiChat.isGroup) {
                val name = zangiChat.name

                if (name.contains(charString) || name.startsWith(
                        charString,
                        ignoreCase = true
                    )
                ) {
                    chatContactsMap[zangiChat.conversationJid] = zangiChat
                }
            } else {
                filterIndividualChat(
                    charString,
                    charStringSpace,
                    chatContactsMap,
                    chatMembers,
                    putKeys,
                    zangiChat
                )
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            putKeys.forEach { key -> chatContactsMap[key] = chatMembers[key] as Conversation }
        } else {
            for (key in putKeys) {
                chatContactsMap[key] =
                    chatMembers[key] as Conversation
            }
        }
        return chatContactsMap
    }

    fun filterIndividualChat(
        searchKey: String,
        spaceSearchKey: String,
        chatContacts: MutableMap<String, Conversation>,
        chatMembers: MutableMap<String, Any>,
        putKeys: MutableList<String>,
        zangiChat: Conversation
    ) {
        // The number taken from the JID serves both as the profile lookup id and as the
        // chatMembers key.
        val id = ZangiEngineUtils.getNumberFromJid(zangiChat.conversationJid)
        val profile = ZangiProfileServiceImpl.getInstance().getUserProfile(id)

        profile?.let {
            filterProfileChat(
                searchKey, spaceSearchKey, chatContacts, chatMembers, putKeys, zangiChat, id,
                it
            )
        } ?: run {
            // A chat with no profile is matched by its name and number; else it is recorded in
            // chatMembers under its number.
            if (!matchesChatName(searchKey, spaceSearchKey, chatContacts, zangiChat)) {
                chatMembers[id] = zangiChat
            }
        }
    }

    fun filterProfileChat(
        searchKey: String, spaceSearchKey: String,
        chatContacts: MutableMap<String, Conversation>,
        chatMembers: MutableMap<String, Any>, putKeys: MutableList<String>,
        zangiChat: Conversation, number: String,
        profile: Profile
    ) {
        // Example: with displayName "Anna Smith" and key "smi", the plain contains fails on case,
        // but " smi" matches " Smith" ignoring case, so the chat is kept. A chat whose display
        // name fails both tests falls back to its conversation name and number.
        if (!TextUtils.isEmpty(profile.getDisplayName())) {
            val displayName = profile.getDisplayName() ?: ""
            // contains() is case-sensitive. The space-prefixed contains() (a later word's start) ignores case.
            if (displayName.contains(searchKey) ||
                displayName.contains(spaceSearchKey, ignoreCase = true)
            ) {
                chatContacts[zangiChat.conversationJid] = zangiChat
            } else if (!matchesChatName(searchKey, spaceSearchKey, chatContacts, zangiChat)) {
                chatMembers[number] = zangiChat
            }
        } else {
            if (!matchesChatName(searchKey, spaceSearchKey, chatContacts, zangiChat)) {
                chatMembers[number] = zangiChat
            }
        }
    }

    /**
     * Matches when the chat name starts with the key or has a later word starting with it, or when
     * the display number starts with it, all ignoring case. A match is put into chatContacts as a
     * side effect and reported by returning true.
     */
    fun matchesChatName(
        searchKey: String, spaceSearchKey: String,
        chatContacts: MutableMap<String, Conversation>,
        zangiChat: Conversation
    ): Boolean {
        val name = zangiChat.name
        val displayNumber = zangiChat.displayNumber ?: ""
        if (name.startsWith(searchKey, ignoreCase = true) ||
            name.contains(spaceSearchKey, ignoreCase = true) ||
            displayNumber.startsWith(searchKey, ignoreCase = true)
        ) {
            chatContacts[zangiChat.conversationJid] = zangiChat
            return true
        }
        return false
    }

    /**
     * Returns the stored phone contacts whose flag is still true after all their numbers are
     * checked, sorted by Contact's natural order. Each number can reassign the flag, so checks on
     * later numbers override earlier ones.
     */
    fun filterContacts(
        searchKey: String, mZipCode: String,
        chatContacts: Map<String, Conversation>,
        chatMembers: MutableMap<String, Any>
    ): List<Contact> {
        val contacts = StorageService.getContactsList()
        val filterList = mutableListOf<Contact>()
        for (contact in contacts) {
            // Example: a contact with one number, name "Bob" and key "bo", whose number does not
            // start with "bo", is absent from both maps and has no conversations. The flag stays
            // true and the contact is listed. With the name "Alice", the flag turns false and the
            // contact is left out.
            var skip = true
            for (number in contact.contactNumbers) {
                val phoneNumberValue = number.number
                // Converts the number to E.164 form without the plus, used to look it up in the
                // maps that filterChatContacts filled.
                val tmp = ZangiEngineUtils.getE164WithoutPlus(
                    phoneNumberValue,
                    mZipCode,
                    false
                )

                if (!number.displayName.startsWith(searchKey, ignoreCase = true)) {
                    skip = false
                }
                val number1 = number.number
                if (number1 != null && number1.startsWith(searchKey, ignoreCase = true)) {
                    skip = true
                }
                if (chatMembers.containsKey(tmp)) {
                    val profile = chatMembers[tmp] as Conversation
                    chatMembers[tmp] = profile
                    skip = false
                }
                if (chatContacts.containsKey(tmp)) {
                    skip = false
                }
                // An empty set leaves the flag unchanged. Otherwise the flag turns false only when
                // every conversation has visibilityStatus 1.
                if (!number.conversations.isEmpty()) {
                    if (zangiNumberAreAllConversationsVisible(number.conversations)) {
                        skip = false
                    }
                }
            }
            if (skip) {
                filterList.add(contact)
            }
        }
        // If sorting throws, the message is logged and the list is returned unsorted.
        try {
            filterList.sort()
        } catch (e: Exception) {
            Log.i("filterContacts", e.message)
        }
        return filterList
    }

    /**
     * Returns false for a null entry or any status other than 1, and true for an empty set.
     */
    private fun zangiNumberAreAllConversationsVisible(conversations: HashSet<Conversation?>): Boolean {
        for (item in conversations) {
            if (item?.visibilityStatus != 1) {
                return false
            }
        }
        return true
    }

    /**
     * With the hide feature on, builds a new list holding only messages whose conversation is
     * non-null and has visibilityStatus 0. Otherwise it returns the same list unchanged.
     */
    fun filterMessagesByHiddenConversation(list: List<ZangiMessage>): List<ZangiMessage> {
        return if (PassCodeController.conversationHideFutureIsEnable()) {
            val filteredList = ArrayList<ZangiMessage>()
            list.forEach { item ->
                val conversation = item?.conversation
                if (conversation != null && conversation.visibilityStatus == 0) {
                    filteredList.add(item)
                }
            }
            filteredList
        } else {
            list
        }
    }

    /**
     * Runs on the main thread. The bundle passes the description text as a string resource id.
     */
    private suspend fun openPremiumInfoPage() {
        withContext(Dispatchers.Main) {
            val bundle = Bundle()
            bundle.putInt("description_text", R.string.premium_over_description_in_hide_conversation_case)
            Engine.getInstance().screenService.showFragment(PremiumOverInfoPage::class.java, bundle)
        }
    }

    /**
     * Only the latest call's job is kept. The previous job is cancelled first, so a stale search
     * stops at its next suspension point instead of delivering.
     */
    fun performFiltering(constraint: CharSequence) {
        searchJob?.cancel()
        searchJob = searchScope.launch {
            val result = filterChats(constraint)
            buildFilterResults(result, constraint.toString())
        }
    }

    /**
     * Also cancels the scope, after which every launch from performFiltering is cancelled at once.
     * Call it only when the helper is no longer needed.
     */
    fun cancelJod() {
        searchJob?.cancel()
        searchScope.cancel()
    }
}

package com.zalrebex.project.core.services.impl;

import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.dataBase.ZNotification;
import com.zalrebex.project.core.endtoend.enums.CryptType;
import com.zalrebex.project.core.dataaccess.dao.MessageDao;
import com.zalrebex.project.core.fileWorker.MessageStatus;
import com.zalrebex.project.core.gifs.GiphyResult;
import com.zalrebex.project.core.gifs.GiphyService;
import com.zalrebex.project.core.utils.AppUserManager;
import com.zalrebex.project.core.managers.MessageReactionSignalingManager;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.Giphy;
import com.zalrebex.project.core.model.sms.Group;
import com.zalrebex.project.core.model.sms.GroupMember;
import com.zalrebex.project.core.model.sms.MemberRole;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.wrapper.ProjectWrapperHolder;
import com.zalrebex.project.push.NotificationController;
import com.zalrebex.project.screens.ConversationManager;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.project.screens.sms.ZMessagePinManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's messages on their way to and from the messaging server. Outgoing ones are stored,
 * shown in their chat and sent through the engine; the engine hands over what arrives, which is
 * stored with its chat, announced to the screens (CONVERSATION_CHANGED) and receipted back.
 */
public final class ZangiMessagingService {
    private static final String TAG = "ZangiMessagingService";
    /** The broadcast that tells the More tab its log reached the log store. */
    private static final String LOG_UPLOADED = "log_upload_intent_filter";
    /** The extra of CONVERSATION_CHANGED that names the message that changed, when one did. */
    public static final String MSG_ID = "com.zalrebex.dial.c_msg_id";
    private static final String SAVED_GIFS = "SAVED_GIFS";
    private static final String GROUP_MSG_STATUS_CHANGE = "com.zalrebex.dial.GROUP_MSG_STATUS_CHANGE";
    private static final ZangiMessagingService INSTANCE = new ZangiMessagingService();
    /** The messages whose files are being fetched from the file store, by msgId. */
    private final Set<String> fetching = ConcurrentHashMap.newKeySet();

    private ZangiMessagingService() {
    }

    public static ZangiMessagingService getInstance() {
        return INSTANCE;
    }

    /**
     * A file message carrying the log file at filePath to the log store: an outgoing file message
     * to "to" (a group chat when isGroup), with the file's name as text and ext as its extension.
     */
    public static ZangiMessage generateAmazonLogMessage(String filePath, String fileName, String to, boolean isGroup, String ext) {
        ZangiMessage message = new ZangiMessage();
        message.setMsgId(UUID.randomUUID().toString());
        message.setMessageType(MessageType.file);
        message.setFilePath(filePath);
        message.setMsg(fileName);
        message.setTo(to);
        message.setChat(to);
        message.setGroup(isGroup);
        message.setExt(ext);
        message.setIncoming(false);
        message.setTime(System.currentTimeMillis());
        return message;
    }

    /**
     * In the background: uploads the message's file to the server's file store (an address from
     * GET_SIGNED_URL_LIST). A log message (no recipient) ends there, and the More tab is told that
     * its log was uploaded; a failed upload is logged.
     */
    public void sendDocumentFile(ZangiMessage message, Conversation conversation) {
        MainApplication.Companion.getRequestServiceExecutor().execute(() -> {
            try {
                upload(new File(message.getFilePath()));
            } catch (IOException e) {
                Log.e(TAG, "the file was not uploaded: " + e.getMessage());
                return;
            }
            if (message.getTo() == null || message.getTo().isEmpty()) {
                Intent uploaded = new Intent(LOG_UPLOADED).setPackage(MainApplication.Companion.getMainContext().getPackageName());
                MainApplication.Companion.getMainContext().sendBroadcast(uploaded);
            }
        });
    }

    /** Puts the file into the server's file store; its address there. */
    static String upload(File file) throws IOException {
        ServiceResult<List<String>> urls = ZangiHTTPServices.getInstance().getSignedUrlList(Collections.singletonList(file.getName()), false);
        if (!urls.isOk() || urls.getBody() == null || urls.getBody().isEmpty()) {
            throw new IOException("no upload address: " + urls.getMessage());
        }
        HttpURLConnection upload = (HttpURLConnection) new URL(urls.getBody().get(0)).openConnection();
        try {
            upload.setRequestMethod("PUT");
            upload.setDoOutput(true);
            try (OutputStream out = upload.getOutputStream()) {
                Files.copy(file.toPath(), out);
            }
            if (upload.getResponseCode() / 100 != 2) {
                throw new IOException("upload refused: " + upload.getResponseCode());
            }
        } finally {
            upload.disconnect();
        }
        return urls.getBody().get(0);
    }

    /**
     * In the background: fetches the message's file from its address in the file store into the
     * folder PathManager keeps its kind in (a voice where its player looks), then sets its file
     * path and refreshes its row. A failed fetch leaves no file path, so it can be tried again.
     */
    public void fetchFile(ZangiMessage message) {
        // A GIF comes from its address at the GIF service (its text) and is kept under its id.
        String url = message.isValidGif() ? message.getMsg() : message.getFileUrl();
        if (url == null || message.getFilePath() != null || !fetching.add(message.getMsgId())) {
            return;
        }
        MainApplication.Companion.getRequestServiceExecutor().execute(() -> {
            File file = new File(message.isValidGif() ? Giphy.Companion.gifPath(message.getExtra())
                    : PathManager.INSTANCE.getMessagePath(message) + (message.isVoiceMessage() ? ".m4a" : ""));
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                message.setFilePath(file.getPath());
                StorageService.INSTANCE.updateMessageFile(message);
            } catch (IOException e) {
                Log.e(TAG, "the file was not fetched: " + e.getMessage());
                file.delete();
            }
            fetching.remove(message.getMsgId());
            postChatChanged(message.getChat(), false, message.getMsgId());
        });
    }

    /** The message's file is on its way from the file store. */
    public boolean isFetching(ZangiMessage message) {
        return fetching.contains(message.getMsgId());
    }

    /**
     * Sends the GIF to the chat jid as a GIF message: an image message with ext "gif", the GIF's id in extra
     * and its address as the text, replying to reply when there is one; its file is kept under the id. Call
     * off the main thread.
     */
    public void sendGif(GiphyResult gif, String jid, boolean isGroup, boolean store, ZangiMessage reply) {
        ZangiMessage message = new ZangiMessage();
        message.setTime(MessagingService.INSTANCE.timeForMessage());
        message.setMsgId(MessagingService.INSTANCE.msgIdForMessage(message.getTime()));
        message.setChat(jid);
        message.setTo(jid);
        message.setFrom(AppUserManager.INSTANCE.getUserNumber());
        message.setGroup(isGroup);
        message.setMessageType(MessageType.image);
        message.setExt("gif");
        message.setExtra(gif.getId());
        message.setMsg(gif.getUrlGif());
        message.setRel(reply == null ? null : reply.getMsgId());
        try {
            message.setFilePath(GiphyService.download(gif).getPath());
        } catch (IOException e) {
            Log.e(TAG, "the GIF was not fetched: " + e.getMessage());
        }
        if (store) {
            storeOutgoingMessage(message, CryptType.DO_NOT_ENCRYPT);
            addToChat(message);
        }
        sendMessagePacket(message);
    }

    /** Keeps the GIF in the user's saved GIFs (their addresses, newest first, in the settings). */
    public void saveGif(GiphyResult gif) {
        String saved = StorageService.INSTANCE.getSetting(SAVED_GIFS);
        List<String> urls = new ArrayList<>(saved == null || saved.isEmpty() ? Collections.emptyList() : Arrays.asList(saved.split("\n")));
        urls.remove(gif.getUrlGif());
        urls.add(0, gif.getUrlGif());
        StorageService.INSTANCE.setSettings(SAVED_GIFS, String.join("\n", urls));
    }

    /** Stores the outgoing message as pending in its chat, which is made when it is new; cryptType says how it goes. */
    public void storeOutgoingMessage(ZangiMessage message, CryptType cryptType) {
        message.setIncoming(false);
        message.setStatus(MessageStatus.pending);
        chatOf(message.getChat(), message.isGroup());
        StorageService.INSTANCE.updateMessage(message);
    }

    /** Makes the message its chat's last one, which moves the chat up in the chats list. */
    public void addToChat(ZangiMessage message) {
        Conversation conversation = chatOf(message.getChat(), message.isGroup());
        conversation.setLastUpdateDate(message.getTime());
        StorageService.INSTANCE.setConversationLastMessage(conversation, message, null);
        postChatChanged(message.getChat(), true, message.getMsgId());
    }

    /** Sends the stored message through the engine; once the server has it, it is sent. */
    public void sendMessagePacket(ZangiMessage message) {
        send(message, false);
    }

    /** Tells the group that the user leaves it (a leave message); deleteConversation also deletes the chat here. */
    public void sendLeaveGroup(Conversation conversation, boolean deleteConversation) {
        ZangiMessage leave = new ZangiMessage();
        leave.setChat(conversation.getConversationJid());
        leave.setTo(conversation.getConversationJid());
        leave.setGroup(true);
        leave.setMessageType(MessageType.leave);
        leave.setTime(MessagingService.INSTANCE.timeForMessage());
        leave.setMsgId(MessagingService.INSTANCE.msgIdForMessage(leave.getTime()));
        sendMessagePacket(leave);
        if (deleteConversation) {
            StorageService.INSTANCE.deleteConversation(conversation);
        }
    }

    /** Sends the message's new text: the other side puts it in place of the old one. */
    public void sendEditedMessage(ZangiMessage message) {
        send(message, true);
    }

    private void send(ZangiMessage message, boolean edit) {
        if (!edit && message.getFileUrl() == null && message.getFilePath() != null && message.isFileMessage() && !message.isValidGif()) {
            // The file goes to the file store first: the message carries its address there.
            MainApplication.Companion.getRequestServiceExecutor().execute(() -> {
                try {
                    message.setFileUrl(upload(new File(message.getFilePath())));
                } catch (IOException e) {
                    Log.e(TAG, "the file was not uploaded: " + e.getMessage());
                    return;
                }
                StorageService.INSTANCE.updateMessageFile(message);
                send(message, false);
            });
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("msgId", message.getMsgId());
        json.addProperty("msg", message.getMsg());
        json.addProperty("type", message.getMessageType().getValue());
        json.addProperty("time", message.getTime());
        json.addProperty("rel", message.getRel());
        json.addProperty("ext", message.getExt());
        json.addProperty("extra", message.getExtra());
        json.addProperty("email", message.getEmail());
        json.addProperty("msgInfo", message.getMsgInfo());
        json.addProperty("fileUrl", message.getFileUrl());
        if (message.isOneTimeMedia()) {
            json.addProperty("oneTime", true);
        }
        if (edit) {
            json.addProperty("edit", true);
        }
        MainApplication.Companion.getProjectWrapperExecutor().execute(() -> {
            if (ProjectWrapperHolder.INSTANCE.sendMessage(message.getTo(), message.getMsgId(), json.toString()) && !edit) {
                updateStatus(message, MessageStatus.sent);
            }
        });
    }

    /** Sends again the outgoing messages the server has not taken yet, oldest first. */
    public void resendPendingMessages() {
        for (ZangiMessage message : StorageService.INSTANCE.getPendingMessages()) {
            sendMessagePacket(message);
        }
    }

    /**
     * The engine hands over a message from the user "from": it is stored in that user's chat (once,
     * however often it comes), the chat moves up, a notification tells it while the app is in the
     * background, and the delivery receipt goes back. A delete
     * message turns the message it names (rel) into a "deleted" line, or clears the chat when it
     * names none; an edit puts its text in place of the stored one's; a reaction goes on the
     * message it names; a pin message also pins or unpins.
     */
    public void onMessageReceived(String from, String body) {
        onMessageReceived(from, body, null);
    }

    /**
     * As above; a group's message comes with the group (room: its id, name and members' roles), which
     * is stored with its chat as the message tells it, and goes to that chat.
     */
    public void onMessageReceived(String from, String body, String room) {
        MessagingService.INSTANCE.setCountOfMessagesInOnseSession(MessagingService.INSTANCE.getCountOfMessagesInOnseSession() + 1);
        String chat = room == null ? from : storeGroup(JsonParser.parseString(room).getAsJsonObject());
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        String msgId = json.get("msgId").getAsString();
        MessageType type = MessageType.fromValue(json.get("type").getAsInt());
        ZangiMessage stored = StorageService.INSTANCE.getMessageById(msgId);
        if (type == MessageType.delete) {
            deleteFrom(chat, text(json, "rel"));
        } else if (json.has("reaction")) {
            MessageReactionSignalingManager.INSTANCE.onReactionReceived(chat, from, text(json, "rel"), text(json, "reaction"));
        } else if (stored != null && json.has("edit") && chat.equals(stored.getChat()) && stored.isIncoming() && from.equals(stored.getFrom())) {
            stored.setMsg(text(json, "msg"));
            StorageService.INSTANCE.updateMessage(stored);
            postChatChanged(chat, false, msgId);
        } else if (stored == null) {
            ZangiMessage message = new ZangiMessage();
            message.setMsgId(msgId);
            message.setMsg(text(json, "msg"));
            message.setMessageType(type);
            message.setTime(json.get("time").getAsLong());
            message.setRel(text(json, "rel"));
            message.setExt(text(json, "ext"));
            message.setExtra(text(json, "extra"));
            message.setEmail(text(json, "email"));
            message.setMsgInfo(text(json, "msgInfo"));
            message.setFileUrl(text(json, "fileUrl"));
            message.setOneTimeMedia(json.has("oneTime"));
            message.setFrom(from);
            message.setTo(ZangiEngineUtils.getCurrentRegisteredUserId());
            message.setChat(chat);
            message.setGroup(room != null);
            message.setIncoming(true);
            message.setStatus(MessageStatus.delivery);
            message.setConversation(chatOf(chat, room != null));
            StorageService.INSTANCE.updateMessage(message);
            fetchFile(message);
            addToChat(message);
            // A sender whose profile this device doesn't keep yet: its name and photo come from the server.
            if (ZangiProfileServiceImpl.getInstance().getUserProfile(from) == null) {
                ZangiProfileServiceImpl.getInstance().getUserProfileFromServer(from);
            }
            // No screen of the app is shown: the message is told by its chat's notification.
            if (RegistrationService.INSTANCE.getOnBackground()) {
                NotificationController.INSTANCE.showMessageNotification(Collections.singletonList(new ZNotification(message)));
            }
            ZMessagePinManager.INSTANCE.receiveMessagePin(message);
        }
        if (!ProjectWrapperHolder.INSTANCE.sendDelivery(from, msgId, "delivery")) {
            Log.e(TAG, "the delivery of " + msgId + " was not sent");
        }
    }

    /**
     * A group call came in for the group roomId: its chat, made when it is not stored yet, is shown
     * again (the group itself, its name and members, comes with the group's messages).
     */
    public void updateGroupInfo(String roomId) {
        if (roomId != null) {
            postChatChanged(chatOf(roomId, true).getConversationJid(), false, null);
        }
    }

    /** Stores the group as a message of it tells it (id, name, members' roles), with its chat; its id. */
    private static String storeGroup(JsonObject room) {
        String id = room.get("id").getAsString();
        Conversation conversation = StorageService.INSTANCE.createOrGetConversationForGroup(id);
        Group group = conversation.getGroup() == null ? new Group() : conversation.getGroup();
        group.setFiledUid(id);
        group.setFiledName(text(room, "name"));
        List<GroupMember> members = new ArrayList<>();
        for (Map.Entry<String, JsonElement> member : room.getAsJsonObject("members").entrySet()) {
            members.add(new GroupMember(member.getKey(), MemberRole.valueOf(member.getValue().getAsString())));
            if (member.getKey().equals(ZangiEngineUtils.getCurrentRegisteredUserId())) {
                group.setMe(members.get(members.size() - 1));
            }
        }
        group.setAllMembers(members);
        conversation.setGroup(group);
        StorageService.INSTANCE.updateConversation(conversation);
        return id;
    }

    /** The other side deleted its message rel of the chat with from for everyone, or (rel null) cleared the chat. */
    private void deleteFrom(String from, String rel) {
        Conversation conversation = StorageService.INSTANCE.getConversationItemByChat(from);
        if (conversation == null) {
            return;
        }
        if (rel == null) {
            StorageService.INSTANCE.deleteMessagesAsync(MessageDao.INSTANCE.getAllMessages(from));
            StorageService.INSTANCE.setConversationLastMessage(conversation, null, null);
            postChatChanged(from, false, null);
            return;
        }
        ZangiMessage message = StorageService.INSTANCE.getMessageById(rel);
        if (message != null && from.equals(message.getChat())) {
            message.setMessageType(MessageType.delete);
            message.setMsg(null);
            StorageService.INSTANCE.updateMessage(message);
            postChatChanged(from, false, rel);
        }
    }

    /** The engine tells that from types, records or sends a file (kind) in the chat with the user: the open chat shows it. */
    public void onChatActivityReceived(String from, String kind) {
        MainApplication.Companion.getMainHandler().post(() -> {
            ConversationView screen = ConversationManager.INSTANCE.getConversationScreenRef() == null ? null : ConversationManager.INSTANCE.getConversationScreenRef().get();
            if (screen != null && kind != null) {
                screen.showChatActivity(from, kind);
            }
        });
    }

    /**
     * The engine hands over a receipt (status "delivery" or "seen") for an outgoing message; a status
     * never goes back. A group member's receipt is kept as that member's report, which the group
     * message's info screen hears (GROUP_MSG_STATUS_CHANGE).
     */
    public void onReceiptReceived(String from, String msgId, String status) {
        ZangiMessage message = StorageService.INSTANCE.getMessageById(msgId);
        if (message == null || message.isIncoming()) {
            return;
        }
        MessageStatus received = "seen".equals(status) ? MessageStatus.seen : MessageStatus.delivery;
        if (message.isGroup()) {
            StorageService.INSTANCE.addMsgStatusInfo(msgId, from, received);
            Intent changed = new Intent(GROUP_MSG_STATUS_CHANGE).putExtra("com.zalrebex.dial.msg_id", msgId);
            MainApplication.Companion.getMainContext().sendBroadcast(changed.setPackage(MainApplication.Companion.getMainContext().getPackageName()));
        }
        if (received.getValue() > message.getStatus().getValue()) {
            updateStatus(message, received);
        }
    }

    private void updateStatus(ZangiMessage message, MessageStatus status) {
        message.setStatus(status);
        StorageService.INSTANCE.updateMessageStatus(message);
        postChatChanged(message.getChat(), false, message.getMsgId());
    }

    /** The chat with jid, made when it is not stored yet. */
    private Conversation chatOf(String jid, boolean group) {
        Conversation conversation = StorageService.INSTANCE.getConversationItemByChat(jid);
        if (conversation == null) {
            conversation = new Conversation();
            conversation.setConversationJid(jid);
            conversation.setGroup(group);
            if (!group) {
                conversation.setDisplayNumber(jid);
                conversation.setE164number(jid);
            }
            StorageService.INSTANCE.updateConversation(conversation);
        }
        return conversation;
    }

    private static void postChatChanged(String jid, boolean updatePosition, String msgId) {
        Intent intent = new Intent();
        intent.putExtra("com.zalrebex.dial.c_jid", jid);
        intent.putExtra("com.zalrebex.dial.c_update_position", updatePosition);
        intent.putExtra(MSG_ID, msgId);
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, intent);
    }

    private static String text(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }
}

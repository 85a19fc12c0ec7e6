package com.zalrebex.project.core.services.impl;

import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiMessage;

import java.util.UUID;

/**
 * The app's messages on their way to the messaging server. Sending goes through the engine and
 * the server, which this build does not reach: messages are made here, and what needs the server
 * is left out.
 */
public final class ZangiMessagingService {
    private static final ZangiMessagingService INSTANCE = new ZangiMessagingService();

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

    /** Uploads the message's file and sends the message; needs the messaging server, so nothing is sent yet. */
    public void sendDocumentFile(ZangiMessage message, Conversation conversation) {
    }
}

package com.zalrebex.project.core.model.sms;

import com.zalrebex.project.core.enums.ObjTypesEnum;
import com.zalrebex.project.core.fileWorker.MessageStatus;
import com.zalrebex.project.core.model.sms.info.ZangiFileInfo;
import com.zalrebex.project.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.project.core.utils.ObjectType;
import com.zalrebex.project.screens.sms.ZPinnedMessageType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One chat message: its text or media, who sent it where and when, its delivery state, and what
 * the chat shows for it (date header, albums of combined images, link preview, pin).
 */
public class ZangiMessage implements ObjectType, Comparable<ZangiMessage> {

    /** Files above this size are for premium users only. */
    public static final long MAX_FILE_SIZE = 400L * 1024 * 1024;

    /** Row types of the conversation list, as getMsgStrictType gives them. */
    private static final int ROW_BUBBLE = 100;
    private static final int ROW_EVENT = 122;
    private static final int ROW_UNREAD = 126;
    private static final int ROW_SYSTEM_INVITE = 131;

    private long id;
    private String msgId;
    private String msg;
    private String chat;
    private String to;
    private String from;
    private String email;
    private boolean incoming;
    private boolean group;
    private long time;
    private MessageType messageType = MessageType.text;
    private MessageStatus status = MessageStatus.pending;
    private boolean seen;
    private boolean mediaSeen;
    private MessageHiddenType hidden = MessageHiddenType.no;
    private String rel;
    private String msgInfo;
    private String extra;
    private String ext;
    private String filePath;
    /** The address of the message's file in the server's file store. */
    private String fileUrl;
    private String thumbPath;
    private boolean oneTimeMedia;
    private boolean outgoingSMS;
    private ZPinnedMessageType pinnedType = ZPinnedMessageType.UNPIN;
    private long pinnedTime;
    private Conversation conversation;
    private ZangiMessageInfo zangiMessageInfo;
    private ZangiFileInfo zangiFileInfo;
    private String zangiFileInfoSource;
    private List<ZangiMessage> combinedMessages = new ArrayList<>();
    private List<MessageReaction> reactions = new ArrayList<>();
    private List<MessageLink> messageLinks = new ArrayList<>();
    private String imageUrl;
    private String title;
    private String description;
    private String cannonicalUrl;
    private boolean videoUrl;
    private boolean youTubeVideoUrl;
    private Float aspectRatio;
    private boolean showDate;
    private boolean firstInGroup;
    private boolean startCreatingTopLayoutAnimation;
    private boolean sharedMediaMessageTypeIsDate;
    private int msgTypeBySearch = ObjTypesEnum.ZANGI_MESSAGE.getOrdinal();
    private CharSequence mSpannedHtml;

    public ZangiMessage() {
    }

    @Override
    public ObjTypesEnum getType() {
        return ObjTypesEnum.ZANGI_MESSAGE;
    }

    /** Orders messages by time, oldest first. */
    @Override
    public int compareTo(ZangiMessage other) {
        return Long.compare(time, other.time);
    }

    /** Group changes, deletes, pins and gift events: drawn as a centred event line. */
    public boolean isInfoMessage() {
        switch (messageType) {
            case group_create:
            case join:
            case leave:
            case changename:
            case change_avatar:
            case kick:
            case delete:
            case group_delete:
            case pin:
            case premium_gift_event:
                return true;
            default:
                return false;
        }
    }

    /**
     * The conversation row type: the unread marker, an event line, a system invite, or a plain
     * bubble for everything else. The flag does not change the result.
     */
    public int getMsgStrictType(boolean strict) {
        if (messageType == MessageType.unread) {
            return ROW_UNREAD;
        }
        if (isInfoMessage()) {
            return ROW_EVENT;
        }
        if (messageType == MessageType.system) {
            return ROW_SYSTEM_INVITE;
        }
        return ROW_BUBBLE;
    }

    public boolean isImageMessage() {
        return messageType == MessageType.image || messageType == MessageType.thumb_image;
    }

    public boolean isVideoMessage() {
        return messageType == MessageType.video || messageType == MessageType.thumb_video;
    }

    public boolean isVoiceMessage() {
        return messageType == MessageType.voice;
    }

    /** Media that has a file behind it: images, videos, voice and files. */
    public boolean isFileMessage() {
        return isImageMessage() || isVideoMessage() || isVoiceMessage() || messageType == MessageType.file;
    }

    /** An image message whose file is a GIF. */
    public boolean isGif() {
        return messageType == MessageType.image && "gif".equalsIgnoreCase(ext);
    }

    /** A GIF that carries the id its file is kept under, so it can be shown as a GIF. */
    public boolean isValidGif() {
        return isGif() && extra != null && !extra.isEmpty();
    }

    /** Whether the message's file is over MAX_FILE_SIZE. */
    public boolean isFileSizeLargeThanMaxSize() {
        return filePath != null && new File(filePath).length() > MAX_FILE_SIZE;
    }

    /** An album: outgoing images and videos sent close together and shown as one row. */
    public boolean isCombinedMessage() {
        return !combinedMessages.isEmpty();
    }

    public List<ZangiMessage> getCombinedMessages() {
        return combinedMessages;
    }

    public void addToCombinedMessages(ZangiMessage message) {
        combinedMessages.add(message);
    }

    public void addToCombinedMessages(List<ZangiMessage> messages) {
        combinedMessages.addAll(messages);
    }

    /** Puts message in place of the album part with the same msgId; returns false if none. */
    public boolean updateCombinedMessage(ZangiMessage message) {
        for (int i = 0; i < combinedMessages.size(); i++) {
            String partId = combinedMessages.get(i).getMsgId();
            if (partId != null && partId.equals(message.getMsgId())) {
                combinedMessages.set(i, message);
                return true;
            }
        }
        return false;
    }

    /** The file's name and extension, read from msgInfo once per msgInfo value. */
    public ZangiFileInfo getZangiFileInfo() {
        if (msgInfo == null || !msgInfo.equals(zangiFileInfoSource)) {
            zangiFileInfo = ZangiFileInfo.fromJson(msgInfo);
            zangiFileInfoSource = msgInfo;
        }
        return zangiFileInfo;
    }

    public String getFileName() {
        ZangiFileInfo info = getZangiFileInfo();
        return info == null ? null : info.getFileName();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public boolean isMediaSeen() {
        return mediaSeen;
    }

    public void setMediaSeen(boolean mediaSeen) {
        this.mediaSeen = mediaSeen;
    }

    public MessageHiddenType getHidden() {
        return hidden;
    }

    public void setHidden(MessageHiddenType hidden) {
        this.hidden = hidden;
    }

    /** The msgId of the message this one refers to (a reply, or the message a pin is about). */
    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public boolean isOneTimeMedia() {
        return oneTimeMedia;
    }

    public void setOneTimeMedia(boolean oneTimeMedia) {
        this.oneTimeMedia = oneTimeMedia;
    }

    public boolean isOutgoingSMS() {
        return outgoingSMS;
    }

    public void setOutgoingSMS(boolean outgoingSMS) {
        this.outgoingSMS = outgoingSMS;
    }

    public ZPinnedMessageType getPinnedType() {
        return pinnedType;
    }

    public void setPinnedType(ZPinnedMessageType pinnedType) {
        this.pinnedType = pinnedType;
    }

    public long getPinnedTime() {
        return pinnedTime;
    }

    public void setPinnedTime(long pinnedTime) {
        this.pinnedTime = pinnedTime;
    }

    /** The conversation the message was loaded with; null when it was loaded on its own. */
    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public ZangiMessageInfo getZangiMessageInfo() {
        return zangiMessageInfo;
    }

    public void setZangiMessageInfo(ZangiMessageInfo zangiMessageInfo) {
        this.zangiMessageInfo = zangiMessageInfo;
    }

    public List<MessageReaction> getReactions() {
        return reactions;
    }

    public void setReactions(List<MessageReaction> reactions) {
        this.reactions = reactions;
    }

    public List<MessageLink> getMessageLinks() {
        return messageLinks;
    }

    public void setMessageLinks(List<MessageLink> messageLinks) {
        this.messageLinks = messageLinks;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCannonicalUrl() {
        return cannonicalUrl;
    }

    public void setCannonicalUrl(String cannonicalUrl) {
        this.cannonicalUrl = cannonicalUrl;
    }

    public boolean isVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(boolean videoUrl) {
        this.videoUrl = videoUrl;
    }

    public boolean isYouTubeVideoUrl() {
        return youTubeVideoUrl;
    }

    public void setYouTubeVideoUrl(boolean youTubeVideoUrl) {
        this.youTubeVideoUrl = youTubeVideoUrl;
    }

    public Float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(Float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public boolean isShowDate() {
        return showDate;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    public boolean isFirstInGroup() {
        return firstInGroup;
    }

    public void setFirstInGroup(boolean firstInGroup) {
        this.firstInGroup = firstInGroup;
    }

    public boolean isStartCreatingTopLayoutAnimation() {
        return startCreatingTopLayoutAnimation;
    }

    public void setStartCreatingTopLayoutAnimation(boolean startCreatingTopLayoutAnimation) {
        this.startCreatingTopLayoutAnimation = startCreatingTopLayoutAnimation;
    }

    /** True for the date rows that the shared-media grid puts between days. */
    public boolean isSharedMediaMessageTypeIsDate() {
        return sharedMediaMessageTypeIsDate;
    }

    public void setSharedMediaMessageTypeIsDate(boolean sharedMediaMessageTypeIsDate) {
        this.sharedMediaMessageTypeIsDate = sharedMediaMessageTypeIsDate;
    }

    /** The view type of the message in the chat search list. */
    public int getMsgTypeBySearch() {
        return msgTypeBySearch;
    }

    public void setMsgTypeBySearch(int msgTypeBySearch) {
        this.msgTypeBySearch = msgTypeBySearch;
    }

    /** The text laid out with its smileys, kept so it is not parsed again. */
    public CharSequence getmSpannedHtml() {
        return mSpannedHtml;
    }

    public void setmSpannedHtml(CharSequence mSpannedHtml) {
        this.mSpannedHtml = mSpannedHtml;
    }
}

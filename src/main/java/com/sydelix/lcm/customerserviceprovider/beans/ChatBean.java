package com.sydelix.lcm.customerserviceprovider.beans;

import java.util.List;

/**
 * Chat list answer of the customer-service server, parsed with Gson: {"chatList":[...]}.
 */
public class ChatBean {

    /**
     * Null when the answer has no chatList field, because Gson leaves fields it does not find
     * unset.
     */
    private List<ChatListBean> chatList;

    /**
     * Returns the list itself, so changes made to it show in this bean.
     */
    public List<ChatListBean> getChatList() {
        return chatList;
    }

    /**
     * One chat message. id, content, contentType, chatType, timeStamp and status come from the
     * server; showTimeEnable, offlineMessage and imagePath are kept on the client only.
     */
    public static class ChatListBean {
        /**
         * A field missing from the JSON keeps its Java default of 0. A missing contentType
         * therefore reads as text, a missing chatType as the user and a missing status as success.
         */
        private int id;
        /**
         * Text, or the image key for image messages.
         */
        private String content;
        /**
         * 0 = text, any other value = image.
         */
        private int contentType;
        /**
         * 0 = sent by the user, 1 = sent by the staff.
         */
        private int chatType;
        private long timeStamp;
        /**
         * 0 = success, 1 = sending, 2 = error.
         */
        private int status;
        /**
         * Gson skips transient fields by default, so these three are never read from or written to
         * JSON.
         */
        private transient boolean showTimeEnable;
        private transient boolean offlineMessage;
        private transient String imagePath;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getContentType() {
            return contentType;
        }

        public void setContentType(int contentType) {
            this.contentType = contentType;
        }

        public int getChatType() {
            return chatType;
        }

        public void setChatType(int chatType) {
            this.chatType = chatType;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public boolean isShowTimeEnable() {
            return showTimeEnable;
        }

        public void setShowTimeEnable(boolean showTimeEnable) {
            this.showTimeEnable = showTimeEnable;
        }

        public boolean isOfflineMessage() {
            return offlineMessage;
        }

        public void setOfflineMessage(boolean offlineMessage) {
            this.offlineMessage = offlineMessage;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }
    }
}

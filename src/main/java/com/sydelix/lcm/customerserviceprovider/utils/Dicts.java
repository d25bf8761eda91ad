/*
 * Integer codes shared by the chat code for message type, delivery status and which side sent a
 * message.
 */
package com.sydelix.lcm.customerserviceprovider.utils;

public interface Dicts {
    // 消息类型
    int MESSAGE_TYPE_TXT = 0;
    int MESSAGE_TYPE_IMAGE = 1;

    // 消息状态
    int MESSAGE_STATUS_SUCCESS = 0;
    int MESSAGE_STATUS_SENDING = 1;
    int MESSAGE_STATUS_ERROR = 2;

    // 聊天身份
    int CHAT_TYPE_ME = 0;
    int CHAT_TYPE_CS = 1;
}

package com.sydelix.lcm.pushmessageprovider.fcm;

/**
 * Listener for FCM events.
 */
public interface PushMessageListener {

    /**
     * Get deviceToken from FCM.
     * @param deviceToken {String}
     */
    void onDeviceTokenRefresh(String deviceToken);

    /**
     * Call when receive messages.
     * @param from {String}
     * @param id {String}
     * @param payload {String}
     */
    void onMessageReceived(String from, String id, String payload);

    /**
     * Call when delete messages on server.
     */
    void onDeletedMessages();

    /**
     * Call when the message is sent successfully.
     * @param id message id
     */
    void onMessageSent(String id);

    /**
     * Call when there is sending error.
     * @param id message id
     * @param error error detail
     */
    void onSendError(String id, String error);
}

package com.sydelix.lcm.sdk.push;

/**
 * One row of the push notification table: the row id, the id the notification was posted with,
 * its message and extras, and when it was stored.
 */
public class NotificationBean {
    private int id;
    private int notificationId;
    private String message;
    private String extras;
    private long time;

    /**
     * There are no setters; a changed row needs a new bean. The id keys the table row, and
     * notificationId is the id the notification was posted with.
     */
    public NotificationBean(int id, int notificationId, String message, String extras, long time) {
        this.id = id;
        this.notificationId = notificationId;
        this.message = message;
        this.extras = extras;
        this.time = time;
    }

    public int getId() {
        return id;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getMessage() {
        return message;
    }

    public String getExtras() {
        return extras;
    }

    @Override
    public String toString() {
        return "{id:" + id + ", notificationId:" + notificationId + ", message:" + message
                + ", extras:" + extras + ", time:" + time + "}";
    }
}

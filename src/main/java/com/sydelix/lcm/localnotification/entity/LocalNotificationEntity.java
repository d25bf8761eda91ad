/*
 * Holds one local notification's settings: display text, icon resource, time of day and date,
 * repeat settings, delay, and the request code the database layer uses to find and replace it. The
 * database layer calls the int constructor when rebuilding rows, while the setters let callers
 * fill an empty instance before saving. id has no setter, so it is only set through that
 * constructor.
 */
package com.sydelix.lcm.localnotification.entity;

public class LocalNotificationEntity {
    private int id;
    private String title;
    private String text;
    private int hour;
    private int minute;
    private int iconResourceId;
    private boolean repeat;
    private int requestCode;
    private int repeatTime;
    private int delay;

    private int year;
    private int month;
    private int day;

    /**
     * Empty instance with every int at 0, text fields null and repeat false until the setters fill
     * it.
     */
    public LocalNotificationEntity() {

    }

    /**
     * Takes repeat as an int, as it is stored in SQLite: 1 gives true, and any other value, such
     * as 0 or 2, gives false.
     */
    public LocalNotificationEntity(int id, String title, String text, int hour, int minute, int iconResourceId, int repeat, int requestCode, int repeatTime, int delay, int year, int month, int day) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.hour = hour;
        this.minute = minute;
        this.iconResourceId = iconResourceId;
        this.repeat = repeat == 1;
        this.requestCode = requestCode;
        this.repeatTime = repeatTime;
        this.delay = delay;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public boolean getRepeat() {
        return repeat;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getRepeatTime() {
        return repeatTime;
    }

    public int getDelay() {
        return delay;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /**
     * The request code is the key for lookup and replacement in the database layer, so two
     * entities with the same code cannot both stay stored when each is saved through DBFetcher.
     */
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setRepeatTime(int repeatTime) {
        this.repeatTime = repeatTime;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    /**
     * Leaves out id, iconResourceId, year, month and day, so log lines built from this text do not
     * show those fields.
     */
    @Override
    public String toString() {
        return "{" +
                "requestCode:" + requestCode +
                ",title:" + title +
                ",text:" + text +
                ",repeatTime:" + repeatTime +
                ",repeat:" + repeat +
                ",delay:" + delay +
                ",hour:" + hour +
                ",minute:" + minute +
                "";
    }
}

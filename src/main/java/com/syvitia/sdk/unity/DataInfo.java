/*
 * Mutable holder for one book's state: ids, book, chapter and mc names, update and interval times,
 * and flags. GlobalApplication keeps these in a string-keyed map. Getters and setters only read
 * and write their fields, with no checks.
 */
package com.syvitia.sdk.unity;

public class DataInfo {
    /**
     * -1 stands for "not set", as for chatpeId and updateTime.
     */
    private int bookId = -1;

    private int chatpeId = -1;
    private String bookName = "";
    private String chapterName = "";
    private String mcName = "";

    private long updateTime = -1;
    /**
     * Defaults to 86400.
     */
    private long diffTime = 24 * 3600;

    /**
     * forceShow, weight and pushing start false, 0 and false until a setter changes them.
     */
    private boolean forceShow = false;
    private long weight = 0;
    private boolean pushing = false;

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int value) {
        this.bookId = value;
    }

    public int getChatpeId() {
        return chatpeId;
    }

    public void setChatpeId(int value) {
        this.chatpeId = value;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String value) {
        this.bookName = value;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String value) {
        this.chapterName = value;
    }


    public String getMcName() {
        return mcName;
    }

    public void setMcName(String value) {
        this.mcName = value;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long value) {
        this.updateTime = value;
    }

    public long getDiffTime() {
        return diffTime;
    }

    public void setDiffTime(long value) {
        this.diffTime = value;
    }

    public boolean getForceShow() {
        return this.forceShow;
    }

    public void setForceShow(boolean value) {
        this.forceShow = value;
    }

    public long getWeight() {
        return this.weight;
    }

    public void setWeight(long value) {
        this.weight = value;
    }

    public void setPushing(boolean value) {
        this.pushing = value;
    }

    public boolean getPushing() {
        return this.pushing;
    }
}

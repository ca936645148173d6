/*
 * Plain bean for one download entry: an id, the source url, a display title, a filename and the
 * lesson it belongs to. itemId and lessonId are boxed Integers, so they stay null rather than 0
 * when the sender leaves them out. There are only getters and setters, with no checks.
 */
package com.welvoza.yatikuApp.model;

/**
 * One item of a downloadVideoList call, as JS sends it.
 */
public class DownloadItem {
    private Integer itemId;
    private String url;
    private String title;
    private String filename;
    private Integer lessonId;

    public Integer getItemId() {
        return itemId;
    }

    public void setItemId(Integer itemId) {
        this.itemId = itemId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Integer getLessonId() {
        return lessonId;
    }

    public void setLessonId(Integer lessonId) {
        this.lessonId = lessonId;
    }
}

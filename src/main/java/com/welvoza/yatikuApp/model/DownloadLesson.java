/*
 * Plain holder of one lesson's download totals: how many items and bytes the lesson has, and how
 * many items and bytes are already downloaded. lessonId is a String here, like the varchar
 * lessonid column of filedownlog, but an Integer in DownloadItem. Sizes are longs and counts are
 * ints, and all are 0 until set.
 */
package com.welvoza.yatikuApp.model;

/**
 * One lesson's downloads, as FileDownloadService.getLessonList sums them.
 */
public class DownloadLesson {
    private String lessonId;
    private int lessonCount;
    private long size;
    private long downloadedSize;
    private int downloadedLessonCount;

    public String getLessonId() {
        return lessonId;
    }

    public void setLessonId(String lessonId) {
        this.lessonId = lessonId;
    }

    public int getLessonCount() {
        return lessonCount;
    }

    public void setLessonCount(int lessonCount) {
        this.lessonCount = lessonCount;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public int getDownloadedLessonCount() {
        return downloadedLessonCount;
    }

    public void setDownloadedLessonCount(int downloadedLessonCount) {
        this.downloadedLessonCount = downloadedLessonCount;
    }
}

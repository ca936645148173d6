/*
 * Holds one download record: task id, url, title, save path, file name, the numeric tid, byte
 * counts, a state code, and the selection flag that the manage list uses. getDownTypeMsg turns the
 * state code into row text, showing a percentage from progress() while downloading. The class also
 * carries view references through plain getters and setters.
 */
package com.welvoza.yatikuApp.video.download;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DownLoadBean {
    public static final int DOWNLOADING = 1;// 下载中
    public static final int DOWNLOADED = 2; // 下载完成
    public static final int PRE_DOWNLOAD = 3; // 预下载
    /**
     * WAIT and PRE_DOWNLOAD both fall to the default branch of getDownTypeMsg and show as "队列中".
     */
    public static final int WAIT = 0; // 等待中

    /**
     * Compared with equals when the manage screen selects or removes rows.
     */
    private String id;// 任务id
    private String url;
    private String title;
    private int downfrom;
    private int downType;//下载参考:DownLoadBean,1下载中,2已完成,0等待
    private String savePath;
    /**
     * Used for deletion and to keep a selection across list refreshes.
     */
    private int tid;
    /**
     * progress() reads this as the amount done, against maxSize as the total.
     */
    private int downLoadSize;
    private int maxSize;
    private String filename; // 文件名
    /**
     * Only the manage screen sets this; a refresh copies it onto the fresh beans.
     */
    private boolean isSelect = false;
    private TextView tvTitle;
    private ImageView imgDown;
    private ImageView imgPlay;
    private ProgressBar proDown;
    private TextView tvResult;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getDownLoadSize() {
        return downLoadSize;
    }

    public void setDownLoadSize(int downLoadSize) {
        this.downLoadSize = downLoadSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getDownType() {
        return downType;
    }

    public String getDownTypeMsg() {
        // Example: DOWNLOADING with 50 of 200 gives "25%". DOWNLOADED gives "已完成", and any other
        // code gives "队列中".
        switch (this.downType) {
            case DOWNLOADING:
                return progress() + "%";
            case DOWNLOADED:
                return "已完成";
            default:
                return "队列中";
        }
    }

    /**
     * 计算文件下载的百分比
     */
    public int progress() {
        // A zero total returns 0 without dividing; a zero amount done also returns 0.
        if (maxSize == 0 || downLoadSize == 0)
            return 0;
        // 1.0 转小数 不然结果为0 或者 1
        double value = 1.0 * downLoadSize / maxSize;
        // The cast truncates: 2 of 3 gives 66.66 and then 66. Nothing caps the result at 100.
        int data = (int) (value * 100);
        return data;
    }

    public void setDownType(int downType) {
        this.downType = downType;
    }

    public int getDownfrom() {
        return downfrom;
    }

    public void setDownfrom(int downfrom) {
        this.downfrom = downfrom;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public ImageView getImgPlay() {
        return imgPlay;
    }

    public void setImgPlay(ImageView imgPlay) {
        this.imgPlay = imgPlay;
    }

    public ImageView getImgDown() {
        return imgDown;
    }

    public void setImgDown(ImageView imgDown) {
        this.imgDown = imgDown;
    }

    public TextView getTvTitle() {
        return tvTitle;
    }

    public void setTvTitle(TextView tvTitle) {
        this.tvTitle = tvTitle;
    }

    public ProgressBar getProDown() {
        return proDown;
    }

    public void setProDown(ProgressBar proDown) {
        this.proDown = proDown;
    }

    public TextView getTvResult() {
        return tvResult;
    }

    public void setTvResult(TextView tvResult) {
        this.tvResult = tvResult;
    }
}

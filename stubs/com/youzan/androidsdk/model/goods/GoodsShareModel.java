package com.youzan.androidsdk.model.goods;

/**
 * Stand-in for the shop SDK's share data: the shared page's title, link and description.
 */
public class GoodsShareModel {
    private final String title;
    private final String link;
    private final String desc;

    public GoodsShareModel(String title, String link, String desc) {
        this.title = title;
        this.link = link;
        this.desc = desc;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDesc() {
        return desc;
    }
}

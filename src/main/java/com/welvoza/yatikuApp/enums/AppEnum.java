package com.welvoza.yatikuApp.enums;

/**
 * The app's ids at WeChat and QQ. Placeholders: the ids registered for the app go here.
 */
public enum AppEnum {
    WX_AUTH_APP_ID("wx0000000000000000"),
    WX_MINI_USERNAME("gh_000000000000"),
    QQ_APP_ID("1000000000");

    private final String msg;

    AppEnum(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}

package com.welvoza.yatikuApp.alipush;

/**
 * Posted on EventBus when a push has been stored; str is its row as JSON.
 */
public class PushEvent {
    private final String str;

    public PushEvent(String str) {
        this.str = str;
    }

    public String getStr() {
        return str;
    }
}

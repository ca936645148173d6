package com.welvoza.yatikuApp.youzan;

/**
 * Posted when a shop order is paid; fastjson hands it to JS as {"key":..,"order_no":..}.
 */
public class YouzanEvent {
    private final String order_no;
    private final String key;

    public YouzanEvent(String order_no, String key) {
        this.order_no = order_no;
        this.key = key;
    }

    public String getOrder_no() {
        return order_no;
    }

    public String getKey() {
        return key;
    }
}

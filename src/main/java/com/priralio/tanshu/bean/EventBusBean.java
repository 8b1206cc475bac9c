package com.priralio.tanshu.bean;

/**
 * Message posted on the EventBus, e.g. "guanxiList" to reload the care list or "wechatpay" after a
 * WeChat payment.
 */
public class EventBusBean {
    private String message;

    public EventBusBean(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

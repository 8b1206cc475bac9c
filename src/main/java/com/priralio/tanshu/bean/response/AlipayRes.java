/*
 * Answer to orders/alipay: orderString for the payment and order_refid, which callers may
 * overwrite.
 */
package com.priralio.tanshu.bean.response;

public class AlipayRes {
    private String orderString;
    private String order_refid;

    public String getOrderString() {
        return orderString;
    }

    public String getOrder_refid() {
        return order_refid;
    }

    public void setOrder_refid(String order_refid) {
        this.order_refid = order_refid;
    }
}

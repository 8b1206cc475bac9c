/*
 * Generic answer that carries only a server message.
 */
package com.priralio.tanshu.bean.response;

public class BaseRes {
    private String message;

    public String getMessage() {
        return message;
    }
}

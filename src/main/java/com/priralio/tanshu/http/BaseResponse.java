package com.priralio.tanshu.http;

/**
 * A plain answer of the server: a code and its message.
 */
public class BaseResponse {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

package com.priralio.tanshu.http;

/**
 * A plain answer of the server: its message.
 */
public class BaseResponse {
    private String message;

    public String getMessage() {
        return message;
    }
}

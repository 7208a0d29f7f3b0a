/*
 * Holds the HTTP status code and body text returned for a request. isSuccessful accepts only codes
 * from 200 to 299, so the code 0 returned after a failed exchange and any 3xx, 4xx or 5xx code all
 * count as unsuccessful.
 */
package com.mm.rifle.http;

/**
 * http请求的响应，主要用来拿到返回值
 */
public class Response {
    private int code;
    private String body;

    public Response(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    @Override
    public String toString() {
        return "Response{" +
                "code=" + code +
                ", responseStr='" + body + '\'' +
                '}';
    }
}

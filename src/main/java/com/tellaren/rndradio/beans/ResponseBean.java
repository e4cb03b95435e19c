/*
 * A mutable holder with no checks: responseCode stays 0 and responseBody null until their setters
 * run.
 */
package com.tellaren.rndradio.beans;

/**
 * HTTP status code and body of a POST request.
 */
public class ResponseBean {

    private int responseCode;
    /**
     * Kept exactly as passed in, so null or empty bodies are possible.
     */
    private String responseBody;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }
}

package com.zalrebex.project.core.model.http;

/** The answer of a request to the app's server: whether it went through, its body and message. */
public class ServiceResult<T> {
    private boolean ok;
    private T body;
    private String message;
    private ServiceResultEnum status;

    public ServiceResult() {
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }

    /** The server's message, or the error text when the request failed. */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ServiceResultEnum getStatus() {
        return status;
    }

    public void setStatus(ServiceResultEnum status) {
        this.status = status;
    }
}

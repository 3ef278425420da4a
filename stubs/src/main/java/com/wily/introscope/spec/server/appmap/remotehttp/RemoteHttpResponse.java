package com.wily.introscope.spec.server.appmap.remotehttp;

/**
 * Stand-in for the Enterprise Manager's answer to a post.
 */
public class RemoteHttpResponse {

    private final int httpCode;
    private final String reasonPhrase;
    private final String responseBody;

    public RemoteHttpResponse(int httpCode, String reasonPhrase, String responseBody) {
        this.httpCode = httpCode;
        this.reasonPhrase = reasonPhrase;
        this.responseBody = responseBody;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public String getResponseBody() {
        return responseBody;
    }
}

/*
 * Holds the status code, the reason phrase and the whole body text that Call read from a
 * connection.
 */
package games.my.mrgs.internal.api;

/**
 * The status and body text of an HTTP answer.
 */
public final class HttpResponse {
    private final int code;
    private final String message;
    private final String body;

    public HttpResponse(int code, String message, String body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    /**
     * True for a 2xx status.
     */
    public boolean isSuccessful() {
        // Only 200 to 299 count as success; any 3xx status is reported as unsuccessful.
        return code >= 200 && code < 300;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    /**
     * The body text; null when the answer has none.
     */
    public String body() {
        return body;
    }

    @Override
    public String toString() {
        // The body is left out, so logging a response never prints its text.
        return "HttpResponse{code=" + code + ", message='" + message + "'}";
    }
}

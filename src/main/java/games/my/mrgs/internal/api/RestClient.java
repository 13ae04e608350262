/*
 * Carries the timeout shared by every Call it creates; newCall does no I/O, and only execute does.
 */
package games.my.mrgs.internal.api;

/**
 * Makes calls for requests.
 */
public final class RestClient {
    final int timeoutMillis;

    public RestClient(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public Call newCall(HttpRequest request) {
        return new Call(this, request);
    }
}

/*
 * Tells a requestAsync caller either the IOException or the read response.
 */
package games.my.mrgs.internal.api;

import java.io.IOException;

/**
 * The outcome of an asynchronous call, told on a background thread.
 */
public interface Callback {
    void onFailure(Call call, IOException e);

    void onResponse(Call call, HttpResponse response);
}

/*
 * Performs one blocking HTTP exchange over HttpURLConnection. execute sends a POST with a UTF-8
 * body when the request has one, and otherwise the default GET. It then reads the whole answer
 * into an HttpResponse through read. Timeouts come from the owning RestClient, and the finally
 * block disconnects the connection whether execute returns or throws.
 */
package games.my.mrgs.internal.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * One request, made over HttpURLConnection.
 */
public final class Call {
    private static final Charset UTF_8 = Charset.forName("utf-8");

    private final RestClient client;
    private final HttpRequest request;

    Call(RestClient client, HttpRequest request) {
        this.client = client;
        this.request = request;
    }

    /**
     * Makes the request on the calling thread and reads the whole answer.
     */
    public HttpResponse execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url()).openConnection();
        try {
            connection.setConnectTimeout(client.timeoutMillis);
            connection.setReadTimeout(client.timeoutMillis);
            HttpRequest.Body body = request.body();
            if (body != null) {
                // A body whose content is null still makes a POST, sent with zero bytes. Content
                // is encoded as UTF-8, the charset that the MediaType values declare.
                byte[] content = body.content() == null ? new byte[0] : body.content().getBytes(UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body.contentType().toString());
                // The fixed length is the encoded byte count, not the string length: "é" is one
                // char but two bytes.
                connection.setFixedLengthStreamingMode(content.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(content);
                }
            }
            int code = connection.getResponseCode();
            String message = connection.getResponseMessage();
            // Statuses of 400 and above carry their body on the error stream, which may be null. A
            // null stream gives a response with a null body rather than an exception.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HttpResponse(code, message, in == null ? null : read(in));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), UTF_8);
        }
    }
}

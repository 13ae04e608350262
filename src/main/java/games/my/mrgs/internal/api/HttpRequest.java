/*
 * Describes a request built through Builder. The url is required; setting a Body through post
 * makes it a POST, and leaving it out makes a GET. Call reads url() and body() to choose the
 * method, and toString shows that choice without the body.
 */
package games.my.mrgs.internal.api;

/**
 * An HTTP request: a URL and, for a POST, a body.
 */
public final class HttpRequest {
    private final String url;
    private final Body body;

    private HttpRequest(String url, Body body) {
        this.url = url;
        this.body = body;
    }

    public String url() {
        return url;
    }

    /**
     * The body of a POST; null for a GET.
     */
    public Body body() {
        return body;
    }

    @Override
    public String toString() {
        return "HttpRequest{" + (body == null ? "GET " : "POST ") + url + "}";
    }

    public static final class Body {
        private final MediaType contentType;
        private final String content;

        private Body(MediaType contentType, String content) {
            this.contentType = contentType;
            this.content = content;
        }

        public static Body create(MediaType contentType, String content) {
            return new Body(contentType, content);
        }

        public MediaType contentType() {
            return contentType;
        }

        public String content() {
            return content;
        }
    }

    /**
     * A Builder can be reused: calling post again replaces the body, and post(null) makes the
     * request a GET again.
     */
    public static final class Builder {
        private String url;
        private Body body;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder post(Body body) {
            this.body = body;
            return this;
        }

        public HttpRequest build() {
            if (url == null) {
                // Only a missing url is rejected here; a malformed one fails later, when Call
                // opens the URL and onFailure is told.
                throw new IllegalStateException("url == null");
            }
            return new HttpRequest(url, body);
        }
    }
}

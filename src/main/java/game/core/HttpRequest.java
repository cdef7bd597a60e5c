/*
 * Holds one HTTP request's method, URL, headers and body text, and passes the response text to the
 * owning GameCanvas through parseResponse unless the request has been cancelled.
 */
package game.core;

import java.util.Hashtable;

public final class HttpRequest {
    public Hashtable headers;
    public String method;
    public StringBuffer body;
    public GameCanvas listener;
    public String url;
    public boolean cancelled = false;
    public int retryCount = 0;
    final String getBody() { return this.body.toString();}

    /**
     * Any type other than 0 selects POST.
     */
    public final void setMethod(int type) {
        if (type == 0) {
            this.method = "GET";
        } else {
            this.method = "POST";
        }
    }

    public final synchronized void clearCancelled() { this.cancelled = false; }

    public HttpRequest(GameCanvas listener) {
        this.listener = listener;
        this.headers = new Hashtable();
        this.body = new StringBuffer();
    }

    /**
     * Synchronized with clearCancelled, so a reset of the flag and a delivery on this request
     * never interleave; a cancelled request drops the response.
     */
    final synchronized void deliver(String response) {
        if (!this.cancelled) {
            this.listener.parseResponse(response);
        }
    }
}

/*
 * Runs HTTP requests one at a time on a background thread that it starts itself. Callers pass
 * HttpRequest objects to enqueue, which appends them to a FIFO vector and wakes the thread. run
 * takes the head of the queue under this object's lock, skips cancelled requests and passes the
 * rest to doRequest. doRequest sends a GET or POST, reads the whole reply as text and hands it to
 * the request's deliver method. The queue and the stopped flag are shared between callers and the
 * worker, and stop ends the loop after the request in progress.
 */
package game.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpWorker implements Runnable {

    /**
     * Set by stop; checked by run before and after each wait, and by doRequest before it delivers
     * a reply.
     */
    private boolean stopped;
    /**
     * Pending requests, oldest first; after construction it is read and changed only while holding
     * this object's lock.
     */
    private Vector queue;

    public HttpWorker() {
        stopped = false;
        queue = new Vector(5, 1);
        // The worker thread starts as soon as the object is built, so the queue must already exist
        // at this point.
        new Thread(this).start();
    }

    public final synchronized void stop() {
        stopped = true;
        // Wakes the worker if it is waiting on an empty queue, so it sees the flag and returns.
        notify();
    }

    public final void run() {
        while (!stopped) {
            HttpRequest request;
            synchronized (this) {
                // Loops because wait can return with no new request; an interrupt is ignored and
                // the wait resumes.
                while (queue.size() == 0 && !stopped) {
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                    }
                }
                if (stopped) {
                    return;
                }
                // Takes the oldest request, so requests run in the order they were enqueued.
                request = (HttpRequest) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            // doRequest catches its own exceptions, so an IOException here comes from closing the
            // streams; it is dropped so one failed request does not end the worker.
            try {
                if (!request.cancelled) {
                    doRequest(request);
                }
            } catch (IOException ie) {
            }
        }
    }

    public final synchronized void enqueue(HttpRequest request) {
        queue.addElement(request);
        notify();
    }

    /**
     * A GET carries the body as a query string, so url U with body a=1 becomes U?a=1; a POST sends
     * it form-encoded. Any exception while sending or reading is delivered as the text read so far
     * followed by the exception's string. The connection and streams are closed in the finally
     * block if they were opened.
     */
    private void doRequest(HttpRequest request) throws IOException {
        HttpConnection conn = null;
        OutputStream output = null;
        InputStream input = null;

        String url = request.url;
        String method = request.method;
        Hashtable headers = request.headers;
        StringBuffer result = new StringBuffer();

        try {
            if (method.equals("GET")) {
                if (request.getBody().length() > 0) {
                    url = new StringBuffer(url).append('?').append(request.getBody()).toString();
                }
                conn = (HttpConnection) Connector.open(url);
                conn.setRequestMethod(method);

                Enumeration keys = headers.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    String val = (String) headers.get(key);
                    conn.setRequestProperty(key, val);
                }
            } else if (method.equals("POST")) {
                String body = request.getBody();
                int bodyLen = body.length();
                int byteCount = bodyLen;

                conn = (HttpConnection) Connector.open(url);
                conn.setRequestMethod(method);

                Enumeration keys = headers.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    String val = (String) headers.get(key);
                    conn.setRequestProperty(key, val);
                }

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The length is the character count, which matches the bytes sent because each
                // write(int) call below writes only the low eight bits of a character.
                conn.setRequestProperty("Content-Length", Integer.toString(byteCount));

                output = conn.openOutputStream();
                for (int ci = 0; ci < byteCount; ci++) {
                    output.write(body.charAt(ci));
                }
            } else {
                // Other methods are not supported; the request is dropped without a response.
                return;
            }

            int headerCount = 0;
            while (conn.getHeaderFieldKey(headerCount++) != null) {
            }

            input = conn.openInputStream();
            // getLength gives -1 when the server sends no length, which selects the read-until-end
            // branch.
            int contentLength = (int) conn.getLength();

            if (contentLength > 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] chunk = new byte[256];
                int total = 0;
                int read;
                while (total < contentLength && !request.cancelled) {
                    // Reads at most what is still expected: a length of 600 reads 256, 256 and
                    // then 88 bytes. A cancel or an early end of stream stops the loop with
                    // whatever has arrived.
                    read = input.read(chunk, 0, Math.min(chunk.length, contentLength - total));
                    if (read == -1) {
                        break;
                    }
                    bytes.write(chunk, 0, read);
                    total += read;
                }
                result.append(new String(bytes.toByteArray()));
            } else {
                StringBuffer lineBuf = new StringBuffer();
                try {
                    // With retryCount 0 the reply is read byte by byte, each byte cast straight to
                    // a char. Otherwise it is read in 256-byte chunks decoded with the platform's
                    // default encoding.
                    if (request.retryCount == 0) {
                        int read;
                        while ((read = input.read()) != -1 && !request.cancelled) {
                            lineBuf.append((char) read);
                        }
                    } else {
                        byte[] chunk = new byte[256];
                        int read;
                        while ((read = input.read(chunk)) != -1 && !request.cancelled) {
                            lineBuf.append(new String(chunk, 0, read));
                        }
                    }

                    result.append(lineBuf);
                } catch (IOException ie) {
                    // A read failure here makes the reply the text null, which is still delivered.
                    result.append("null");
                }
            }

            // After stop no reply is delivered, though the finally block still closes the
            // connection.
            if (!stopped) {
                request.deliver(result.toString());
            }
        } catch (Exception e) {
            request.deliver(result.append(e).toString());
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }
}

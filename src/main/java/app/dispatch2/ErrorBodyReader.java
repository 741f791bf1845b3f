package app.dispatch2;

import graphics.CatalogCache;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

// Reads an HTTP error response body into a string for a response that is not a success.
public final class ErrorBodyReader implements Closeable {

    // Connection whose error stream gets read.
    public final HttpURLConnection connection;

    public ErrorBodyReader(HttpURLConnection httpURLConnection) {
        connection = httpURLConnection;
    }

    @Override // java.io.Closeable
    public final void close() {
        connection.disconnect();
    }

    // Returns null for a successful response, otherwise a message with the error body.
    public final String readErrorBody() {
        HttpURLConnection httpURLConnection = connection;
        boolean ok = false;
        try {
            // Integer division maps any 2xx status to 2, so 204 / 100 = 2 counts as success but
            // 302 / 100 = 3 does not.
            ok = httpURLConnection.getResponseCode() / 100 == 2;
        } catch (IOException unused) {
            // An unreadable status code means the response is not a success.
        }
        if (ok) {
            return null;
        }
        try {
            StringBuilder message = new StringBuilder();
            // The status is read a second time here. If that read throws, the catch below returns
            // the exception message instead of a body.
            message.append("Unable to fetch " + httpURLConnection.getURL() + ". Failed with " + httpURLConnection.getResponseCode() + '\n');
            // Uses the default charset. A response sent without a body has no error stream.
            if (httpURLConnection.getErrorStream() == null) {
                return message.toString();
            }
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream()));
            // The reader is closed on both the normal and the failing path. A close failure is
            // swallowed so it never replaces the original throwable.
            try {
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    message.append(line);
                    message.append('\n');
                }
                try { bufferedReader.close(); } catch (Exception unused) { /* close failure is ignored */ }
            } catch (Throwable th) {
                try { bufferedReader.close(); } catch (Exception unused) { /* close failure is ignored */ }
                throw th;
            }
            return message.toString();
        } catch (IOException e) {
            CatalogCache.logError("get error failed ", e);
            return e.getMessage();
        }
    }
}

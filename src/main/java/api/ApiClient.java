/*
 * Sends JSON requests to the server's /api/ path and turns each reply into an ApiResponse.
 * openConnection builds the URL and sets timeouts, the JSON Accept header and the Bearer token.
 * post writes the UTF-8 body and hands the connection to readResponse, which reads status, body
 * and ETag and then disconnects.
 */
package api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/** Calls the centre's server under <server>/api/, sending the phone's token with every request. */
public final class ApiClient {
    public final String server;
    public final String token;

    public ApiClient(String server, String token) {
        this.server = server;
        this.token = token;
    }

    public HttpURLConnection openConnection(String path, String method) throws java.io.IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.replaceAll("/+$", "") + "/api/" + path).openConnection();
        connection.setRequestMethod(method);
        // Connecting may take up to 15 s and each read up to 30 s before an IOException ends the
        // call.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    public ApiResponse post(String path, JSONObject body) throws java.io.IOException {
        HttpURLConnection connection = openConnection(path, "POST");
        // Output must be enabled before getOutputStream, and the body must be written before
        // readResponse asks for the status.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return readResponse(connection);
    }

    /** Reads status, ETag and body; an empty or non-JSON body gives an empty object. */
    public static ApiResponse readResponse(HttpURLConnection connection) throws java.io.IOException {
        try {
            int status = connection.getResponseCode();
            // Replies of 400 and above carry their body on the error stream, so an error body is
            // still read; that stream may be null, which the check below covers.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Reads in 8 KiB chunks until read returns -1 at the end of the stream.
                    for (int n; (n = stream.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                    text = bytes.toString("UTF-8").trim();
                }
            }
            JSONObject body;
            try {
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                // A body that is not JSON, such as an HTML error page, is dropped, so callers can
                // call optString on the body without a null check.
                body = new JSONObject();
            }
            return new ApiResponse(status, body, connection.getHeaderField("ETag"));
        } finally {
            // Runs after the ApiResponse is built and also when reading throws, so the connection
            // is released on every path.
            connection.disconnect();
        }
    }
}

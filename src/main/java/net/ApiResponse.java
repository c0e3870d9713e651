package net;

import org.json.JSONObject;

/** One answer of the centre's server: status, JSON body (empty when there is none) and ETag. */
public final class ApiResponse {
    public final int statusCode;
    public final JSONObject body;
    public final String etag;

    public ApiResponse(int statusCode, JSONObject body, String etag) {
        this.statusCode = statusCode;
        this.body = body;
        this.etag = etag;
    }

    public boolean isSuccessful() {
        // Only 2xx counts; a 304 answer to an ETag request is not successful and must be checked
        // by status.
        return statusCode >= 200 && statusCode < 300;
    }
}

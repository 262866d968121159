/*
 * Holds one request's outcome. The caller sets the status code and any error, and parseInputStream
 * fills the body by buffering the whole stream, closing it, and parsing the UTF-8 text as a JSON
 * object.
 */
package re.notifica.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import re.notifica.NotificareError;

/**
 * The outcome of a request: status code, parsed JSON body, or an error.
 */
public class Response {

    private int responseCode;
    private JSONObject responseData;
    private NotificareError error;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public JSONObject getResponseData() {
        return responseData;
    }

    public NotificareError getError() {
        return error;
    }

    public void setError(NotificareError error) {
        this.error = error;
    }

    /**
     * Reads the whole stream as JSON; an empty body gives an empty object.
     */
    public void parseInputStream(InputStream inputStream) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        try {
            // The stream is copied in 4096-byte chunks until read returns -1. The finally closes
            // it even when reading throws, so the caller must not reuse the stream afterwards.
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            inputStream.close();
        }
        String text = out.toString("UTF-8").trim();
        // A body that is not a JSON object, such as an array, throws JSONException and leaves
        // responseData as it was.
        responseData = text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }
}

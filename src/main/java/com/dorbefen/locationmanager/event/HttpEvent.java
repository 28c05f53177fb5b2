package com.dorbefen.locationmanager.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a sync: its HTTP status (0 when no answer came) and body.
 */
public class HttpEvent {

    private final int status;
    private final String responseText;

    public HttpEvent(int status, String responseText) {
        this.status = status;
        this.responseText = responseText;
    }

    public boolean isSuccess() {
        return status >= 200 && status < 300;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("status", status).put("responseText", responseText);
    }
}

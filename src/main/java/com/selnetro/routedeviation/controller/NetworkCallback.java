/*
 * Reports the outcome of an event post: parsed JSON on success, a message otherwise.
 */
package com.selnetro.routedeviation.controller;

import org.json.JSONObject;

interface NetworkCallback {

    void onSuccess(JSONObject result);

    void onFailure(String message);
}

/*
 * Cordova plugin that lets JavaScript start, stop and query a background route-deviation detection
 * service. execute maps three action strings to handlers. Start turns a list of lat/lng points and
 * seven settings into an Intent, and launches the service only if it is not already running. Stop
 * binds to the running service, clears its states, then stops and unbinds it from the connection
 * callback. isRunning answers by scanning the running services, and onDestroy stops the service
 * with the last start Intent.
 */
package com.selnetro.routedeviation;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.selnetro.routedeviation.service.DeviationDetectionService;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteDeviation extends CordovaPlugin {

    /**
     * Set by each start call that has at least one point and read by onDestroy, so it stays null
     * until the listener has been started.
     */
    Intent routeDeviationIntent;

    /**
     * Held in a field because the anonymous connection unbinds itself through this reference once
     * the service is connected.
     */
    private ServiceConnection connection;
    private DeviationDetectionService boundDeviationDetectionService;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        super.initialize(cordova, webView);

    }

    /**
     * Returning false for any other action tells Cordova the action is unknown; handled actions
     * report their outcome through callbackContext instead.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        Log.i("[@@@]ACAO", action);

        if (action.equals("startRouteDeviationListener")) {
            this.initRouteDeviation(args, callbackContext);
            return true;
        } else if (action.equals("stopRouteDeviationListener")) {
            this.destroyService(callbackContext);
            return true;
        } else if (action.equals("isRunning")) {
            this.isMyServiceRunningJSON(callbackContext);
            return true;
        }
        return false;
    }

    /**
     * Expects args as [points, url, tryDelay, deviationTolerance, deviceUUID, userId,
     * progressiveSendDelay, maxBatchSize], where points is an array of objects with lat and lng.
     * For example [[{lat:-23.5,lng:-46.6}], ...] yields one Double[]{-23.5,-46.6} in latLngList.
     * Missing or mistyped entries raise JSONException and end in an error callback.
     */
    private void initRouteDeviation(JSONArray args, CallbackContext callbackContext) {

        ArrayList<Double[]> latLngList = new ArrayList<Double[]>();

        try {
            // TODO transform generic Items in a function
            if (args.getJSONArray(0).length() > 0) {
                for (int i = 0; i < args.getJSONArray(0).length(); i++) {
                    Double[] item = new Double[2];
                    item[0] = args.getJSONArray(0).getJSONObject(i).getDouble("lat");
                    item[1] = args.getJSONArray(0).getJSONObject(i).getDouble("lng");
                    latLngList.add(item);

                }
            }


            // An empty points array leaves the list empty and falls through to the error branch,
            // so no service is started without a route.
            if (latLngList.size() > 0) {

                Log.i("[@@@]", "initRouteDeviationtrue");

                // ArrayList is Serializable, which lets the point list travel as an Intent extra.
                routeDeviationIntent = new Intent(this.cordova.getContext(), DeviationDetectionService.class)
                        .putExtra("locations", latLngList)
                        .putExtra("url", args.getString(1))
                        .putExtra("tryDelay", args.getInt(2))
                        .putExtra("deviationTolerance", args.getDouble(3))
                        .putExtra("deviceUUID", args.getString(4))
                        .putExtra("userId", args.getInt(5))
                        .putExtra("progressiveSendDelay", args.getInt(6))
                        .putExtra("maxBatchSize", args.getInt(7));

                // When the service is already running the new Intent is not sent, so its extras do
                // not reach the service, yet success is still reported.
                if (!isMyServiceRunning()) {
                    Log.i("[@@@]", "startServicetrue");

                    // From Android O on, a start from the background must go through
                    // startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.cordova.getContext().startForegroundService(routeDeviationIntent);
                    } else {
                        this.cordova.getContext().startService(routeDeviationIntent);
                    }
                }

                callbackContext.success("Route deviation listener created");

            } else {
                callbackContext.error("Expected one non-empty string argument.");
            }

        } catch (JSONException e) {
            System.out.println("Error" + e);
            System.out.println("Error" + e.getMessage());
            System.out.println("Error" + e.toString());
            e.printStackTrace();
            callbackContext.error("Error on start route listener: " + e.getMessage());
        } catch (Exception e) {
            callbackContext.error("Error on start route listener: " + e.getMessage());
        }
    }

    private void destroyService(CallbackContext callbackContext) {

        try {
            if (isMyServiceRunning()) {
                // On connect, states are cleared through the binder before the stop request, then
                // the binding is released so the stopped service can shut down.
                connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder service) {
                        Log.i("[@@@]", "onServiceConnected");
                        DeviationDetectionService.LocalBinder binder = (DeviationDetectionService.LocalBinder) service;
                        boundDeviationDetectionService = binder.getService();
                        boundDeviationDetectionService.removeAllStates();
                        cordova.getContext().stopService(new Intent(cordova.getContext(), boundDeviationDetectionService.getClass()));
                        cordova.getActivity().unbindService(connection);

                    }

                    @Override
                    public void onServiceDisconnected(ComponentName className) {
                        boundDeviationDetectionService = null;
                    }
                };

                // bindService returns at once and the callback above fires later, so success below
                // is sent before the service has actually been stopped.
                cordova.getActivity().bindService(new Intent(cordova.getContext(), DeviationDetectionService.class), connection, Context.BIND_AUTO_CREATE);

                callbackContext.success("Success to stop service");
            } else {
                callbackContext.error("Service isn't running");
            }


        } catch (Exception e) {
            callbackContext.error("Fail to stop route deviation listener: " + e.getMessage());
        }
    }

    void isMyServiceRunningJSON(CallbackContext callbackContext) {
        try {
            JSONObject resultJSON = new JSONObject().put("isRunning", isMyServiceRunning());
            callbackContext.success(resultJSON);
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }

    }

    /**
     * Compares the fully qualified class name of each running service with
     * DeviationDetectionService; Integer.MAX_VALUE lifts the cap on how many entries are returned.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) this.cordova.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DeviationDetectionService.class.getName().equals(service.service.getClassName())) {

                Log.i("[@@@]", "isMyServiceRunning?true");
                return true;
            }
        }
        Log.i("[@@@]", "isMyServiceRunning?false");
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i("[@@@]", "MAINACT: onDestroy!");
        // No intent exists when the listener was never started
        if (routeDeviationIntent != null) {
            cordova.getContext().stopService(routeDeviationIntent);
        }
    }

}

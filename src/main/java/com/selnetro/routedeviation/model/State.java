/*
 * Holds the settings the deviation service was started with. The service fills it from the start
 * intent's extras and stores it through StateController, so that a restart without an intent can
 * read it back. For each fix the service reads the route list, tolerance, deviceUUID and userId,
 * and it hands the whole object to EventSendController.
 */
package com.selnetro.routedeviation.model;

import java.util.ArrayList;

/**
 * What the deviation listener was started with: the route points as [lat, lng], where events go
 * and how failed sends are retried.
 */
public class State {

    /**
     * Each entry is a two-element array: index 0 is the latitude and index 1 the longitude, as
     * isDeviated reads them. An empty list makes every fix count as deviated, because no point can
     * be within the tolerance.
     */
    private ArrayList<Double[]> latLngList = new ArrayList<Double[]>();
    private String url;
    /**
     * The service uses 60000 when the intent has no tryDelay.
     */
    private int tryDelay;
    /**
     * Compared with the metres that Location.distanceBetween returns, and the service defaults it
     * to 100.0.
     */
    private Double deviationTolerance;
    private String deviceUUID;
    /**
     * -1 when the start intent carries no userId.
     */
    private int userId;
    private int progressiveSendDelay;
    /**
     * Defaults to 10. The batch test starts with 6, and its ten failed events come back as one
     * post of 6 and one of 4.
     */
    private int maxBatchSize;

    public ArrayList<Double[]> getLatLngList() {
        return latLngList;
    }

    public void setLatLngList(ArrayList<Double[]> latLngList) {
        this.latLngList = latLngList;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTryDelay() {
        return tryDelay;
    }

    public void setTryDelay(int tryDelay) {
        this.tryDelay = tryDelay;
    }

    public Double getDeviationTolerance() {
        return deviationTolerance;
    }

    public void setDeviationTolerance(Double deviationTolerance) {
        this.deviationTolerance = deviationTolerance;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getProgressiveSendDelay() {
        return progressiveSendDelay;
    }

    public void setProgressiveSendDelay(int progressiveSendDelay) {
        this.progressiveSendDelay = progressiveSendDelay;
    }

    public int getMaxBatchSize() {
        return maxBatchSize;
    }

    public void setMaxBatchSize(int maxBatchSize) {
        this.maxBatchSize = maxBatchSize;
    }
}

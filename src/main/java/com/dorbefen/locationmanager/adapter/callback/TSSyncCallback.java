package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.data.LocationModel;

import java.util.List;

/**
 * Outcome of a sync: the records that reached the server, or why they did not.
 */
public interface TSSyncCallback {

    void onSuccess(List<LocationModel> list);

    void onFailure(String error);
}

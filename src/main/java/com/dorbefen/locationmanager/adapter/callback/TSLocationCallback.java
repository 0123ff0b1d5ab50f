/*
 * Receiver for a single TSLocation, or for an integer error code when none is available.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.location.TSLocation;

public interface TSLocationCallback {
    void onLocation(TSLocation location);
    void onError(Integer errorCode);
}

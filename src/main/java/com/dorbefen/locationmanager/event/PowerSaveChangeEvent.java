package com.dorbefen.locationmanager.event;

/**
 * The device's power-save mode was switched on or off.
 */
public class PowerSaveChangeEvent {

    private final boolean powerSaveMode;

    public PowerSaveChangeEvent(boolean powerSaveMode) {
        this.powerSaveMode = powerSaveMode;
    }

    public boolean isPowerSaveMode() {
        return powerSaveMode;
    }
}

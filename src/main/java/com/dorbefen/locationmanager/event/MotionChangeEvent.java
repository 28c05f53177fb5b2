package com.dorbefen.locationmanager.event;

/**
 * The device started or stopped moving.
 */
public class MotionChangeEvent {

    private final boolean isMoving;

    public MotionChangeEvent(boolean isMoving) {
        this.isMoving = isMoving;
    }

    public boolean getIsMoving() {
        return isMoving;
    }
}

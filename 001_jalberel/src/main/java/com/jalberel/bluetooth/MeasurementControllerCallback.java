/*
 * Receives a measurement's progress, its finished result and its errors from
 * MeasurementController.
 */
package com.jalberel.bluetooth;

public interface MeasurementControllerCallback {

    void onMeasurementDone(MeasurementResult measurement);

    void onMeasurementProgressUpdate(float progress);

    void onMeasurementException(Exception e);

}

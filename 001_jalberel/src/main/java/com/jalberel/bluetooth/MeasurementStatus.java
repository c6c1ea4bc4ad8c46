/*
 * States MeasurementController records; Exception makes its stop send the error command.
 */
package com.jalberel.bluetooth;

public enum MeasurementStatus {
    MeasurementStatusInProgress,
    MeasurementStatusDone,
    MeasurementStatusException
}

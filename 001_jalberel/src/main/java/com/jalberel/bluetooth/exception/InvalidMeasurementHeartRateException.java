/*
 * Checked exception with a fixed message, reported by MeasurementController when a measurement
 * gathers no non-zero heart rate.
 */
package com.jalberel.bluetooth.exception;

public class InvalidMeasurementHeartRateException extends Exception {

    private final static String Invalid_Measurement_Heart_Rate = "Invalid measurement heart rate";

    public InvalidMeasurementHeartRateException() {
        super(Invalid_Measurement_Heart_Rate);
    }
}

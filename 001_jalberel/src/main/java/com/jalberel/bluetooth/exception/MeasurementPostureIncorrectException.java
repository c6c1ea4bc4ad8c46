/*
 * Checked exception with a fixed message, reported by MeasurementController once consecutive
 * bad-posture payloads reach its limit.
 */
package com.jalberel.bluetooth.exception;

public class MeasurementPostureIncorrectException extends Exception {

    private final static String Measurement_Posture_Incorrect = "MeasurementResult posture incorrect";

    public MeasurementPostureIncorrectException() {
        super(Measurement_Posture_Incorrect);
    }
}

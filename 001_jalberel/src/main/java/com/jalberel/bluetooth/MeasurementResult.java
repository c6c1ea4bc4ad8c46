/*
 * Immutable holder of a finished measurement. MeasurementController fills it with two Base64
 * strings, each holding half of its 48000 stored bytes, plus average, maximum and minimum heart
 * rate.
 */
package com.jalberel.bluetooth;

public class MeasurementResult {
    private final String data0;
    private final String data1;
    private final int averageHeartRate;
    private final int maximumHeartRate;
    private final int minimumHeartRate;

    /**
     * Package-private, so only code in this package can build one.
     */
    MeasurementResult(String data0, String data1, int averageHeartRate, int maximumHeartRate, int minimumHeartRate) {
        this.data0 = data0;
        this.data1 = data1;
        this.averageHeartRate = averageHeartRate;
        this.maximumHeartRate = maximumHeartRate;
        this.minimumHeartRate = minimumHeartRate;
    }

    public String getData0() {
        return data0;
    }

    public String getData1() {
        return data1;
    }

    public int getAverageHeartRate() {
        return averageHeartRate;
    }

    public int getMaximumHeartRate() {
        return maximumHeartRate;
    }

    public int getMinimumHeartRate() {
        return minimumHeartRate;
    }
}

/*
 * Runs one measurement over a BleSession. startMeasurement clears state, registers a result
 * callback and sends the measure command, and every result then goes through
 * handleMeasurementData. The first 3000 payload bytes are only checked for posture. The next 48000
 * are stored, their heart rates gathered and progress reported. When the running total reaches
 * 51000, the stored bytes are split into two Base64 halves with heart rate statistics and passed
 * to onMeasurementDone. Finishing, and errors while a callback is set, post stopMeasurement to the
 * handler, which picks the stop command from the status and then resets state.
 */
package com.jalberel.bluetooth;

import android.os.Handler;
import android.util.Base64;

import com.jalberel.bluetooth.exception.InvalidMeasurementHeartRateException;
import com.jalberel.bluetooth.exception.MeasurementPostureIncorrectException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MeasurementController {

    private BleSession bleSession;

    /**
     * Made with the default constructor, so posted stops run on the looper of the thread that
     * built this controller, after the current result has been handled.
     */
    private Handler handler = new Handler();

    /**
     * Bytes kept for the result; finishCollectMeasurementData splits them into two halves of
     * 24000.
     */
    private static final int needMeasurementPayloadByteCount = 48000;
    /**
     * Leading payload bytes that feed only the posture check and are never stored.
     */
    private static final int discardedMeasurementPayloadByteCount = 3000;

    private static final int DEFAULT_MAX_MEASUREMENT_POSTURE_EXCEPTION_COUNT = 150;

    /**
     * Running total of every payload byte since start, discarded bytes included; the range checks,
     * the finish check and the progress value all read it.
     */
    private int currentCollectedMeasurementPayloadByteSize = 0;
    /**
     * Number of consecutive posture hits that raises the posture exception; it is matched with ==,
     * so the report fires once, as the count reaches it.
     */
    private int maxMeasurementPostureExceptionCount = DEFAULT_MAX_MEASUREMENT_POSTURE_EXCEPTION_COUNT;
    /**
     * Sized to exactly the kept bytes. collectMeasurementData stores only the bytes past the first
     * 3000 and no more than the buffer holds.
     */
    private ByteBuffer collectedMeasurementData = ByteBuffer.allocate(needMeasurementPayloadByteCount);

    private int heartRateSum = 0;
    private int averageHeartRate = 0;
    /**
     * Non-zero heart rates from collected payloads; its size is the divisor for the average, and
     * it also feeds the max and min.
     */
    private ArrayList<Integer> heartRateValues = new ArrayList<>();

    /**
     * Consecutive payloads whose first byte marks bad posture; any other first byte resets it to
     * 0.
     */
    private int currentMeasurementPostureExceptionCount = 0;

    private MeasurementControllerCallback measurementControllerCallback;

    /**
     * Null until the first progress update or error; stopMeasurement reads it to choose the stop
     * command, and initializeData clears it.
     */
    private MeasurementStatus measurementStatus;

    private int maximumHeartRate = 0;
    private int minimumHeartRate = 0;

    public void setMeasurementControllerCallback(MeasurementControllerCallback measurementControllerCallback) {
        this.measurementControllerCallback = measurementControllerCallback;
    }

    public MeasurementController(BleSession bleSession) {
        this.bleSession = bleSession;
    }

    /**
     * Rejects 0 and negatives: the counter is at least 1 when it is compared, so such a limit
     * could never match.
     */
    public void setMaxMeasurementPostureExceptionCount(int maxMeasurementPostureExceptionCount) throws IllegalArgumentException {
        if (maxMeasurementPostureExceptionCount > 0) {
           this.maxMeasurementPostureExceptionCount = maxMeasurementPostureExceptionCount;
        } else {
            throw new IllegalArgumentException("maxMeasurementPostureExceptionCount should be greater than 0");
        }
    }

    /**
     * One lambda, registered again on each start, so every session result reaches
     * handleMeasurementData.
     */
    private BleCommandResultCallback bleCommandResultCallback = (commandResult, e) -> handleMeasurementData(commandResult, e);

    /**
     * Without a session nothing happens; otherwise it resets, registers, then sends, so the first
     * result lands on cleared state.
     */
    public void startMeasurement() {
        if (bleSession != null) {
            initializeData();
            bleSession.setBleCommandResultCallback(bleCommandResultCallback);
            bleSession.sendCommand(CommandBuilder.buildMeasureCommand());
        }
    }

    public void stopMeasurement() {
        if (bleSession != null) {
            // Only the exception status selects the error stop command; Done, InProgress or null
            // send the normal stop.
            if (getMeasurementStatus() == MeasurementStatus.MeasurementStatusException) {
                bleSession.sendCommand(CommandBuilder.buildStopErrorMeasureCommand());
            } else {
                bleSession.sendCommand(CommandBuilder.buildStopMeasureCommand());
            }
            // Clearing after the command sets the status back to null, so a second stop sends the
            // normal command.
            initializeData();
        }
    }

    private void initializeData() {
        this.currentCollectedMeasurementPayloadByteSize = 0;
        // clear resets only position and limit; old bytes stay in the array until overwritten, and
        // finish reads that array directly.
        this.collectedMeasurementData.clear();
        this.heartRateSum = 0;
        this.heartRateValues.clear();
        this.averageHeartRate = 0;
        this.maximumHeartRate = 0;
        this.minimumHeartRate = 0;
        this.currentMeasurementPostureExceptionCount = 0;
        this.measurementStatus = null;
    }

    private MeasurementStatus getMeasurementStatus() {
        return measurementStatus;
    }

    /**
     * The byte total is updated before the range checks, so a payload that crosses 3000 goes to
     * the collect path, which stores only its bytes past 3000.
     */
    private void handleMeasurementData(CommandResult commandResult, Exception e) {
        // With a callback set, a session error ends handling here, and the payload is not counted.
        if (measurementControllerCallback != null && e != null) {
            handleCommandResultCallbackException(e);
            return;
        }
        if (commandResult.getPayload() != null) {
            currentCollectedMeasurementPayloadByteSize += commandResult.getPayload().length;
        }
        // Still inside the discarded range: null payloads are dropped, and the rest only feed the
        // posture counter.
        if (currentCollectedMeasurementPayloadByteSize <= discardedMeasurementPayloadByteCount) {
            if (commandResult.getPayload() == null) {
                return;
            }
            checkMeasurementPostureException(commandResult);
        }
        if (currentCollectedMeasurementPayloadByteSize > discardedMeasurementPayloadByteCount) {
            collectMeasurementData(commandResult);
        }
        // Fires once, on the payload that takes the running total to 51000 (3000 + 48000) or past it.
        if (currentCollectedMeasurementPayloadByteSize >= discardedMeasurementPayloadByteCount + needMeasurementPayloadByteCount
                && commandResult.getPayload() != null
                && currentCollectedMeasurementPayloadByteSize - commandResult.getPayload().length < discardedMeasurementPayloadByteCount + needMeasurementPayloadByteCount) {
            // Example: 50900 before plus a 200-byte payload gives 51100, and the previous total is
            // below 51000, so this payload fires it; later payloads do not.
            finishCollectMeasurementData();
        }
    }

    private void handleCommandResultCallbackException(Exception e) {
        // Set before the posted stop runs, so stopMeasurement sends the error stop command.
        measurementStatus = MeasurementStatus.MeasurementStatusException;
        if (measurementControllerCallback != null) {
            measurementControllerCallback.onMeasurementException(e);
        }
        // Posted rather than called, so the stop and reset run after handling of this result
        // returns.
        handler.post(() -> stopMeasurement());
    }

    private void checkMeasurementPostureException(CommandResult commandResult) {
        // a leading 0x1f byte counts as an incorrect posture sample
        if (commandResult.getPayload()[0] == 0x1f) {
            currentMeasurementPostureExceptionCount++;
            // With the default 150, the 150th consecutive hit reports; later hits in the same run
            // only count up.
            if (currentMeasurementPostureExceptionCount == maxMeasurementPostureExceptionCount) {
                if (measurementControllerCallback != null) {
                    measurementStatus = MeasurementStatus.MeasurementStatusException;
                    measurementControllerCallback.onMeasurementException(new MeasurementPostureIncorrectException());
                    handler.post(() -> stopMeasurement());
                }
            }
        } else {
            currentMeasurementPostureExceptionCount = 0;
        }
    }

    private void collectMeasurementData(CommandResult commandResult) {
        if (commandResult.getPayload() != null) {
            checkMeasurementPostureException(commandResult);
            byte[] payload = commandResult.getPayload();
            // Bytes of this payload still inside the discarded range: 3000 minus the total before
            // it, floored at 0. With 2900 before and 200 now, 100 are skipped and 100 stored.
            int skipped = Math.max(0, discardedMeasurementPayloadByteCount - (currentCollectedMeasurementPayloadByteSize - payload.length));
            // Capped at remaining, so bytes past the 48000th are dropped instead of raising
            // BufferOverflowException.
            collectedMeasurementData.put(payload, skipped, Math.min(payload.length - skipped, collectedMeasurementData.remaining()));
            // The parser gets the whole command result, not only the stored slice.
            collectHeartRate(commandResult);
            updateMeasurementProgress();
        }
    }

    private void collectHeartRate(CommandResult commandResult) {
        int[] heart = CommandResultPayloadParser.convertCommandResultToHeartRate(commandResult);
        for (int heartRate : heart) {
            // Zero readings are left out, so they don't pull down the average or the minimum.
            if (heartRate != 0) {
                heartRateValues.add(heartRate);
                heartRateSum += heartRate;
            }
        }
    }

    private void updateMeasurementProgress() {
        // Share of the 48000 kept bytes seen so far: a total of 27000 gives (27000-3000)*100/48000
        // = 50.0. Totals past 51000 exceed 100 and are not reported.
        float progress = ((currentCollectedMeasurementPayloadByteSize - discardedMeasurementPayloadByteCount) * 100.0f) / needMeasurementPayloadByteCount;
        if (measurementControllerCallback != null && progress <= 100) {
            measurementStatus = MeasurementStatus.MeasurementStatusInProgress;
            measurementControllerCallback.onMeasurementProgressUpdate(progress);
        }
    }

    private void finishCollectMeasurementData() {
        // Set before dealWithCollectionHeartRate, which may change it to the exception status
        // before the posted stop reads it.
        measurementStatus = MeasurementStatus.MeasurementStatusDone;
        handler.post(() -> stopMeasurement());
        // Reads the backing array regardless of position: bytes 0 to 23999 here and 24000 to 47999
        // below.
        String data0 = Base64.encodeToString(Arrays.copyOfRange(collectedMeasurementData.array(), 0, 24000), Base64.DEFAULT);
        String data1 = Base64.encodeToString(Arrays.copyOfRange(collectedMeasurementData.array(), 24000, needMeasurementPayloadByteCount), Base64.DEFAULT);

        dealWithCollectionHeartRate();

        MeasurementResult measurement = new MeasurementResult(data0, data1, averageHeartRate, maximumHeartRate, minimumHeartRate);
        if (measurementControllerCallback != null) {
            measurementControllerCallback.onMeasurementDone(measurement);
        }
    }

    private void dealWithCollectionHeartRate() {
        if (heartRateValues.size() != 0) {
            // Integer division truncates: readings 70 and 71 average to 70.
            averageHeartRate = heartRateSum / heartRateValues.size();

            maximumHeartRate = Collections.max(heartRateValues);
            minimumHeartRate = Collections.min(heartRateValues);
        } else {
            // With no readings, average, maximum and minimum keep the 0 set by initializeData, and
            // the result is still delivered after this report.
            if (measurementControllerCallback != null) {
                measurementStatus = MeasurementStatus.MeasurementStatusException;
                measurementControllerCallback.onMeasurementException(new InvalidMeasurementHeartRateException());
            }
        }
    }
}

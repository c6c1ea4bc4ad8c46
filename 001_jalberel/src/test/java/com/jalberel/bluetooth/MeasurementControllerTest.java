package com.jalberel.bluetooth;

import static com.jalberel.bluetooth.StandInSession.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.jalberel.bluetooth.exception.InvalidMeasurementHeartRateException;
import com.jalberel.bluetooth.exception.MeasurementPostureIncorrectException;
import com.jalberel.bluetooth.exception.UnexpectedCommandResultException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeasurementControllerTest implements MeasurementControllerCallback {
    /**
     * The plain stop is expected after a finished or stopped measurement. The error stop, with
     * payload byte 1, is expected after a failure.
     */
    private static final byte[] STOP = {0x51, 0x47, 0x01, 0x00, (byte) 0xA3, 0x3C};
    private static final byte[] ERROR_STOP = {0x51, 0x47, 0x01, 0x01, (byte) 0xA3, 0x3D};
    private final List<MeasurementResult> results = new ArrayList<>();
    private final List<Float> progress = new ArrayList<>();
    private final List<Exception> exceptions = new ArrayList<>();

    private byte[] lastWritten(StandInSession client) {
        List<byte[]> frames = client.xmw23.getWrittenFrames();
        return frames.get(frames.size() - 1);
    }

    /**
     * Every controller reports to this one object, so the lists grow across all measurements a
     * test starts. Asserted indexes count from the test's first measurement.
     */
    private MeasurementController controller(StandInSession client) {
        MeasurementController controller = new MeasurementController(client.bleSession);
        controller.setMeasurementControllerCallback(this);
        return controller;
    }

    @Test
    public void measurementReportsProgressAndTheResult() throws Exception {
        StandInSession client = new StandInSession().connect();

        controller(client).startMeasurement();
        // 3400 frames of 15 bytes: 200 posture-checked, then the 48000 bytes kept.
        idle(70_000);

        MeasurementResult result = results.get(0);
        // The 48000 kept bytes split evenly into the two Base64 fields, 24000 decoded bytes each.
        assertEquals(24000, Base64.decode(result.getData0(), Base64.DEFAULT).length);
        assertEquals(24000, Base64.decode(result.getData1(), Base64.DEFAULT).length);
        assertEquals(74, result.getAverageHeartRate());
        assertEquals(76, result.getMaximumHeartRate());
        assertEquals(74, result.getMinimumHeartRate());
        assertEquals(100f, progress.get(progress.size() - 1), 0f);
        assertTrue(exceptions.isEmpty());
        assertArrayEquals(STOP, lastWritten(client));
    }

    @Test
    public void postureExceptionsUpToTheLimitLeadToTheErrorStop() throws Exception {
        StandInSession client = new StandInSession().connect();
        MeasurementController controller = controller(client);
        controller.startMeasurement();
        idle(1_000);
        controller.stopMeasurement();
        assertArrayEquals(STOP, lastWritten(client));

        // A limit of 0 is rejected and 5 is accepted. With every posture check failing, one
        // MeasurementPostureIncorrectException is reported and the error stop is written.
        assertThrows(IllegalArgumentException.class, () -> controller.setMaxMeasurementPostureExceptionCount(0));
        controller.setMaxMeasurementPostureExceptionCount(5);
        client.xmw23.setPostureIncorrect(true);
        controller.startMeasurement();
        idle(1_000);

        assertEquals(1, exceptions.size());
        assertTrue(exceptions.get(0) instanceof MeasurementPostureIncorrectException);
        assertArrayEquals(ERROR_STOP, lastWritten(client));

        // A new measurement counts bad postures from zero again.
        controller.startMeasurement();
        idle(1_000);
        assertEquals(2, exceptions.size());
    }

    @Test
    public void framesWhosePayloadsDoNotDivideTheCountStillEndTheMeasurement() throws Exception {
        StandInSession client = new StandInSession().connect();
        // Seven 3-byte readings make 21-byte payloads, and 48000 is not a multiple of 21: 2285
        // frames leave 15 bytes over. Exactly one result still arrives, with 24000 bytes in data1,
        // followed by the plain stop.
        client.xmw23.setReadingsPerFrame(7);

        controller(client).startMeasurement();
        idle(70_000);

        assertEquals(1, results.size());
        assertEquals(24000, Base64.decode(results.get(0).getData1(), Base64.DEFAULT).length);
        assertArrayEquals(STOP, lastWritten(client));
    }

    @Test
    public void deviceExceptionsAndMissingHeartRateLeadToTheErrorStop() throws Exception {
        StandInSession client = new StandInSession().connect();
        MeasurementController controller = controller(client);
        controller.startMeasurement();
        idle(1_000);
        // Exception code 3 arrives mid-measurement. It is reported as
        // UnexpectedCommandResultException, and the controller writes the error stop.
        client.xmw23.reportExceptionOnMeasurement(3);
        idle(100);
        assertTrue(exceptions.get(0) instanceof UnexpectedCommandResultException);
        assertArrayEquals(ERROR_STOP, lastWritten(client));
        // The next measurement starts without the error status.
        controller.startMeasurement();
        idle(1_000);
        controller.stopMeasurement();
        assertArrayEquals(STOP, lastWritten(client));

        client.xmw23.setHeartRate(0);
        controller.startMeasurement();
        idle(70_000);
        assertTrue(exceptions.get(1) instanceof InvalidMeasurementHeartRateException);
        assertEquals(0, results.get(0).getAverageHeartRate());
        assertArrayEquals(ERROR_STOP, lastWritten(client));
    }

    /**
     * Each callback only records what it receives.
     */
    @Override
    public void onMeasurementDone(MeasurementResult measurement) {
        results.add(measurement);
    }

    @Override
    public void onMeasurementProgressUpdate(float progress) {
        this.progress.add(progress);
    }

    @Override
    public void onMeasurementException(Exception e) {
        exceptions.add(e);
    }
}

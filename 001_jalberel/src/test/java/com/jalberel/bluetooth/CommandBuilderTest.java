/*
 * Checks the bytes and the name of each frame CommandBuilder makes. In every frame, the last byte
 * is the low byte of the sum of all bytes before it.
 */
package com.jalberel.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommandBuilderTest {

    @Test
    public void framesCarryHeadingIdentityLengthPayloadSeparatorAndChecksum() {
        Command measure = CommandBuilder.buildMeasureCommand();
        assertEquals(CommandBuilder.MEASURE_NAME, measure.getName());
        // 0x51 + 0x3A + 0x04 + 0xA5 = 308 = 0x134, giving 0x34. This frame's separator is 0xA5,
        // not the 0xA3 of the others.
        assertArrayEquals(new byte[]{0x51, 0x3A, 0x04, 0x00, 0x00, 0x00, (byte) 0xA5, 0x34}, measure.getRawData());

        Command stop = CommandBuilder.buildStopMeasureCommand();
        assertEquals(CommandBuilder.STOP_NAME, stop.getName());
        // 0x51 + 0x47 + 0x01 + 0xA3 = 316 = 0x13C, giving 0x3C. The error stop only changes the
        // payload byte to 1, so its checksum rises by one to 0x3D.
        assertArrayEquals(new byte[]{0x51, 0x47, 0x01, 0x00, (byte) 0xA3, 0x3C}, stop.getRawData());
        assertArrayEquals(new byte[]{0x51, 0x47, 0x01, 0x01, (byte) 0xA3, 0x3D},
                CommandBuilder.buildStopErrorMeasureCommand().getRawData());

        // The checksum keeps the low byte of the sum: 0x51 + 0x69 + 1 + 200 + 0xA3 = 550 -> 0x26.
        Command heart = CommandBuilder.buildHeartRateCommand(200);
        assertEquals(CommandBuilder.HEART_NAME, heart.getName());
        assertArrayEquals(new byte[]{0x51, 0x69, 0x01, (byte) 200, (byte) 0xA3, 0x26}, heart.getRawData());
    }
}

/*
 * Feeds raw frames to CommandResultParser.fromRawData and checks the name, raw data and payload it
 * picks. It also checks how CommandResultPayloadParser turns 3-byte readings into heart rates.
 */
package com.jalberel.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommandResultParserTest {
    private static final byte A5 = (byte) 0xA5;

    @Test
    public void measurementFrameGivesItsReadingsAsPayload() {
        // The frame has 18 bytes: 0xA5 and 0x60 lead, 15 payload bytes follow, and the final 0x7F
        // is dropped. The readings are 0x000320 = 800, 0, 0x000258 = 600, 0x010203 = 66051 and
        // 0x040506 = 263430. Integer division of 60000 by the last two gives 0.
        byte[] frame = {A5, 0x60, 0x00, 0x03, 0x20, 0x00, 0x00, 0x00, 0x00, 0x02, 0x58, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x7F};

        CommandResult result = CommandResultParser.fromRawData(frame);

        assertEquals(CommandResultParser.COMMAND_NAME_IR5160_MEASUREMENT_DATA, result.getName());
        assertArrayEquals(frame, result.getRawData());
        assertEquals("000320000000000258010203040506", CommandResultPayloadParser.byteArrayToHex(result.getPayload()));
        // 800 ms and 600 ms between beats: 75 and 100 per minute; a 0 reading gives 0, as do
        // intervals over a minute.
        assertArrayEquals(new int[]{75, 0, 100, 0, 0}, CommandResultPayloadParser.convertCommandResultToHeartRate(result));
    }

    @Test
    public void otherFramesSkipTheirLengthAndEnd() {
        // A frame led by 0xA5 0x70 is named an exception on measurement. Its payload is the one
        // byte between 0x01 and the trailing 0xA3 0x5B.
        CommandResult exception = CommandResultParser.fromRawData(new byte[]{A5, 0x70, 0x01, 0x02, (byte) 0xA3, 0x5B});
        assertEquals(CommandResultParser.COMMAND_NAME_EXCEPTION_ON_MEASUREMENT, exception.getName());
        assertArrayEquals(new byte[]{0x02}, exception.getPayload());

        // A measurement frame of another length keeps neither the separator nor the checksum.
        CommandResult shortMeasurement = CommandResultParser.fromRawData(new byte[]{0x00, 0x60, 0x00, 0x03, 0x20, A5, 0x10});
        assertArrayEquals(new byte[]{0x00, 0x03, 0x20}, shortMeasurement.getPayload());

        // A frame led by 0x51 gives an empty payload, even though its second byte is the
        // measurement code 0x60.
        CommandResult withoutDirection = CommandResultParser.fromRawData(new byte[]{0x51, 0x60, 0x01, 0x02});
        assertEquals(0, withoutDirection.getPayload().length);
        // A null frame does not throw: it gives the unknown name and an empty payload.
        CommandResult unknown = CommandResultParser.fromRawData(null);
        assertEquals(CommandResultParser.COMMAND_NAME_UNKNOWN, unknown.getName());
        assertEquals(0, unknown.getPayload().length);
    }
}

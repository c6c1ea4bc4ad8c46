/*
 * Mutable holder for one pulse test packet's bytes and packet id.
 */
package com.jalberel.bluetooth.command

class PulseTestData(var data: ByteArray, var packetId: Int)

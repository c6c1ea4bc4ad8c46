/*
 * Receives the raw bytes that a device sends in reply to a command.
 */
package com.jalberel.bluetooth.session

interface ICommandReplyCallback {

    fun receiveRawData(rawData: ByteArray)
}

/*
 * Decoded device reply: packet id, command name, optional error text, payload bytes.
 */
package com.jalberel.bluetooth.command

interface ICommandReply {
    val packetId: Int
    val commandName: String
    val error: String?
    val data: ByteArray
}

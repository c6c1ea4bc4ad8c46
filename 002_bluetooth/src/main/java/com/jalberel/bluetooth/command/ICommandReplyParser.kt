/*
 * Turns raw reply bytes into an ICommandReply, then reads pulse test values from it.
 */
package com.jalberel.bluetooth.command

interface ICommandReplyParser {
    fun parseReplyData(replyData: ByteArray): ICommandReply
    fun parsePulseTestData(commandReply: ICommandReply): PulseTestData
    fun parsePulseTestReportData(commandReply: ICommandReply): PulseTestReportData
}

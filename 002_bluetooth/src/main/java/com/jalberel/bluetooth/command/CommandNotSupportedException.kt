/*
 * Thrown by a builder for a command its device cannot build.
 */
package com.jalberel.bluetooth.command

class CommandNotSupportedException(cmd: String) :
    Exception("Command${cmd} is not supported for current device.")

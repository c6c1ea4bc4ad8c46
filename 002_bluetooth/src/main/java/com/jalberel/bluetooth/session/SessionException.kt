/*
 * Raised by session operations, such as a failed connection.
 */
package com.jalberel.bluetooth.session

class SessionException(message: String) : Exception(message)

/*
 * Reads a byte as unsigned: -1 (0xFF) gives 255, 5 stays 5.
 */
package com.jalberel.bluetooth

fun Byte.toPositiveInt() = toInt() and 0xFF

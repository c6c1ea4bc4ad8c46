/*
 * Enumerates four scan states; no behaviour is attached to them here.
 */
package com.jalberel.bluetooth;

public enum ScanState {
    BEFORE_SCAN, SCANNING, STOPPED, STOPPING
}

/*
 * Mutable holder for the heart rate and spo values from a report.
 */
package com.jalberel.bluetooth.command

class PulseTestReportData(
    var heartRate: Int,
    var spo: Int
)

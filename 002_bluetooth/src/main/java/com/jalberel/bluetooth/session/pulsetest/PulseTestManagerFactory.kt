/*
 * Picks the vendor-specific pulse test manager for a session's device model. The single create
 * method reads the model from the session's device config. It pairs each vendor manager with a
 * newly made command builder and reply parser from the same vendor, so callers see only the
 * IPulseTestManager interface. A new manager and new helpers are built on every call, and nothing
 * is cached or shared between calls.
 */
package com.jalberel.bluetooth.session.pulsetest

import com.jalberel.bluetooth.command.vendor.acare.AcareCommandBuilder
import com.jalberel.bluetooth.command.vendor.acare.AcareCommandReplyParser
import com.jalberel.bluetooth.command.vendor.berry.BerryCommandBuilder
import com.jalberel.bluetooth.command.vendor.berry.BerryCommandReplyParser
import com.jalberel.bluetooth.command.vendor.seedmorn.SeedmornCommandBuilder
import com.jalberel.bluetooth.command.vendor.seedmorn.SeedmornCommandReplyParser
import com.jalberel.bluetooth.session.DeviceModel
import com.jalberel.bluetooth.session.DeviceSession
import com.jalberel.bluetooth.session.vendor.acare.AcarePulseTestManager
import com.jalberel.bluetooth.session.vendor.berry.BerryPulseTestManager
import com.jalberel.bluetooth.session.vendor.seedmorn.SeedmornPulseTestManager

class PulseTestManagerFactory {

    companion object {
        fun create(session: DeviceSession): IPulseTestManager {
            // This when expression has no else branch, so it compiles only while these three
            // branches cover every DeviceModel value; a new model needs its own branch here.
            return when (session.deviceConfig.model) {
                DeviceModel.AC01 -> {
                    val commandBuilder = AcareCommandBuilder()
                    val commandReplyParser = AcareCommandReplyParser()
                    AcarePulseTestManager(session,commandBuilder, commandReplyParser)
                }

                DeviceModel.XMW23 -> {
                    val commandBuilder = SeedmornCommandBuilder()
                    val commandReplyParser = SeedmornCommandReplyParser()
                    SeedmornPulseTestManager(session,commandBuilder, commandReplyParser)
                }

                DeviceModel.JM1300 -> {
                    val commandBuilder = BerryCommandBuilder();
                    val commandReplyParser = BerryCommandReplyParser()
                    BerryPulseTestManager(session, commandBuilder, commandReplyParser);
                }
            }
        }
    }
}

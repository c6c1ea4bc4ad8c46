/*
 * Counts whole seconds since a connection attempt began: handling a ConnectionTimeout message
 * starts a Timer that adds one to tickSeconds every 1000 ms, readers poll getTickSeconds, and
 * cancel zeroes the count, stops the timer and drops pending ConnectionTimeout messages.
 */
package com.jalberel.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

class BleSessionConnectionTimeoutHandler extends Handler {
    final static int ConnectionTimeout = 305418496;
    private static final int HANDLE_MESSAGE_TIMEOUT_INTERVAL = 1000;
    /**
     * Volatile because the Timer's own thread increments it while other threads read and reset it.
     */
    private volatile int tickSeconds;

    BleSessionConnectionTimeoutHandler(Looper looper){
        super(looper);
        tickSeconds = 0;
    }

    private Timer timer;

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == ConnectionTimeout) {
            timer = new Timer();
            // counts the seconds elapsed since the connection attempt started
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    tickSeconds = tickSeconds + 1;
                }
            }, HANDLE_MESSAGE_TIMEOUT_INTERVAL, HANDLE_MESSAGE_TIMEOUT_INTERVAL);
        }
    }

    void cancel(){
        tickSeconds = 0;
        timer.cancel();
        removeMessages(ConnectionTimeout);
    }

    int getTickSeconds(){
        return tickSeconds;
    }
}

package com.jalberel.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts the seconds each sent command waits for its write to be confirmed.
 */
class ExecuteCommandTimeoutHandler extends Handler {
    final static int ExecuteCommandTimeout = 305418497;
    private static final int HANDLE_MESSAGE_TIMEOUT_INTERVAL = 1000;
    private static final int CommandTimeoutSeconds = 10;
    private final List<CommandTask> commandTaskList = new ArrayList<>();

    ExecuteCommandTimeoutHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == ExecuteCommandTimeout) {
            // Ended tasks only ever answer 0, so they are dropped rather than kept for every write.
            commandTaskList.removeIf(commandTask -> commandTask.done);
            commandTaskList.add(new CommandTask((String) msg.obj));
        }
    }

    List<CommandTask> getCommandTaskList() {
        return commandTaskList;
    }

    class CommandTask implements Runnable {
        private final String name;
        private int tickSeconds;
        private boolean done;

        CommandTask(String name) {
            this.name = name;
            postDelayed(this, HANDLE_MESSAGE_TIMEOUT_INTERVAL);
        }

        @Override
        public void run() {
            tickSeconds = tickSeconds + 1;
            postDelayed(this, HANDLE_MESSAGE_TIMEOUT_INTERVAL);
        }

        /**
         * Ends the count of an open task of this name.
         *
         * @return the seconds counted if over the limit, else 0
         */
        int done(String name) {
            if (done || !this.name.equals(name)) {
                return 0;
            }
            done = true;
            removeCallbacks(this);
            return tickSeconds > CommandTimeoutSeconds ? tickSeconds : 0;
        }
    }
}

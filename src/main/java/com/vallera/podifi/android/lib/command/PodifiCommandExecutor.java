package com.vallera.podifi.android.lib.command;

/**
 * Runs commands off the caller's thread.
 */
public interface PodifiCommandExecutor {

    /**
     * Commands run with no ordering between them and may run at the same time.
     */
    void execute(PodifiCommand<?, ?> command);

    /**
     * Commands given the same tag run one at a time, in the order they were handed in.
     */
    void executeSerial(PodifiCommand<?, ?> command, String tag);
}

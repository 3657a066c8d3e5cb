package com.hp.mw.common.util;

/**
 * A task that runs within an <code>ExecutionContext</code>.
 */
public interface Executable {

    /**
     * Runs this task.
     *
     * @param context the context the task runs in.
     * @throws ExecutionException if the task fails.
     */
    void execute(ExecutionContext context) throws ExecutionException;
}

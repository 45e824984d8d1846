package com.solbeVex.psl.client.forms;

/** Callback with a single action */
public interface ListFormCallbacks {
    /** Executes the associated action */
    public void execute();
}

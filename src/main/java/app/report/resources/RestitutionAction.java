package app.report.resources;

import app.callback.Task;
import app.core.lifecycle.Disposable;

/**
 * An action that undoes a change; a RestitutionManager runs it when disposed.
 */
public class RestitutionAction implements Disposable {
	private Task action;

	public void setAction(Task action) {
		this.action = action;
	}

	@Override
	public void dispose() {
		// Runs the action at every dispose call. The action must be set first.
		action.run();
	}
}

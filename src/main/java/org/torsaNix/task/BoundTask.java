package org.torsaNix.task;

import app.collection.StringKeyMap;

/**
 * Base of the background steps run by TaskRunner: prepare() reads input, writes output and can
 * check task for cancellation and report its progress there.
 */
public abstract class BoundTask implements TaskRunner.TaskListener {
	protected StringKeyMap<Object> input;
	protected StringKeyMap<Object> output;
	protected TaskRunner.ProgressTask task;

	protected abstract void prepare();

	@Override
	public StringKeyMap<Object> process(StringKeyMap<Object> parameters) {
		// Set on every call, so the task can run more than once.
		input = parameters;
		output = new StringKeyMap<>();
		// Output starts empty on each run, so nothing from an earlier run is kept.
		prepare();
		return output;
	}

	@Override
	public void attach(TaskRunner.ProgressTask task) {
		this.task = task;
	}
}

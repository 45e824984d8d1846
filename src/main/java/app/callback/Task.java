package app.callback;

/** 
 * Represents a task. It can not receive a parameter or return something.
 */
public interface Task {
	/**
	 * No input or result, so outcomes travel through side effects or exceptions.
	 */
	void run();
}

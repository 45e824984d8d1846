package app.resource;

/**
 * The task scope of the business logic on the current thread: a receptor takes the thread's
 * instance, makes it current again on each execution, begins a task before running a function
 * and ends it when the execution's resources are released. Nothing is kept from one task to the
 * next, so beginning and ending a task hold no work of their own.
 */
public class Store {
	private static final ThreadLocal<Store> current = new ThreadLocal<Store>();

	/**
	 * The thread's instance is made on first use and kept until setInstance replaces it.
	 */
	public static Store getInstance() {
		Store store = current.get();
		if (store == null) {
			store = new Store();
			current.set(store);
		}
		return store;
	}

	/**
	 * Lets a receptor make its instance current on the thread that runs the execution.
	 */
	public static void setInstance(Store store) {
		current.set(store);
	}

	public void begin() {
	}

	public void end() {
	}
}

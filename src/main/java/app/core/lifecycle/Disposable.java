package app.core.lifecycle;

/**
 * A resource that is given back by calling dispose.
 */
public interface Disposable {
	/**
	 * Gives the resource back. RestitutionManager calls it once for every time the item was handed
	 * to it.
	 */
	void dispose();
}

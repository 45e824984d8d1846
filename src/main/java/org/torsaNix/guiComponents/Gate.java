package org.torsaNix.guiComponents;

/**
 * Tells row binders whether to hold back work (such as loading remote images) while it is open.
 */
public interface Gate {
	/**
	 * ItfFastScroll answers true while the user drags its bar.
	 */
	boolean isOpen();
}

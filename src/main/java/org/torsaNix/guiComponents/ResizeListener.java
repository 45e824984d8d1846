package org.torsaNix.guiComponents;

public interface ResizeListener {
	/**
	 * Receives a SizeInfo holding the new and the previous size.
	 */
	public void onResize(SizeInfo newBounds);
}

package org.torsaNix.guiComponents;

public interface ResizeListener {
	/**
	 * Receives a SizeInfo holding the new edges.
	 */
	public void onBoundsChanged(SizeInfo newBounds);
}

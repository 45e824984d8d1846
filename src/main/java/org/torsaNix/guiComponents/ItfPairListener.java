/*
 * Callback that receives the new ItfPair state after a pair changes.
 */
package org.torsaNix.guiComponents;

public interface ItfPairListener {
	public void onPairChanged(ItfPair newState);
}

/*
 * Mutable holder of two untyped values, passed to ItfPairListener.
 */
package org.torsaNix.guiComponents;

public class ItfPair {

	public Object first;
	public Object second;

}

package org.torsaNix.guiComponents;

/**
 * Edge coordinates passed to ResizeListener; no units or order are enforced.
 */
public class SizeInfo {
	public int left;
	public int right;
	public int top;
	public int bottom;
}

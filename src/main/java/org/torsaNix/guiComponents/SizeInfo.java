package org.torsaNix.guiComponents;

/**
 * Sizes passed to ResizeListener, in pixels: the new width and height and the previous ones.
 */
public class SizeInfo {
	public int width;
	public int height;
	public int oldWidth;
	public int oldHeight;
}

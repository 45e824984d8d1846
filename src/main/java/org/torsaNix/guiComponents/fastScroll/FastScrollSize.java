package org.torsaNix.guiComponents.fastScroll;

/**
 * Size of the overlay that shows the current section while fast scrolling: SMALL fits a letter,
 * NORMAL a name.
 */
public enum FastScrollSize {
	/**
	 * SMALL draws a square 80 dp box; NORMAL is three quarters of the width.
	 */
	SMALL,
	NORMAL
}

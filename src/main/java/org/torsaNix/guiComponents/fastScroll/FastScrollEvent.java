package org.torsaNix.guiComponents.fastScroll;

/**
 * Passed to the end-of-scroll handler of ItfFastScroll when the user lets go of the bar.
 */
public class FastScrollEvent {
}

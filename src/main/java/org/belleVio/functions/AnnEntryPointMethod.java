package org.belleVio.functions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a method as an entry point.
 */
@Target(ElementType.METHOD)
public @interface AnnEntryPointMethod {
}

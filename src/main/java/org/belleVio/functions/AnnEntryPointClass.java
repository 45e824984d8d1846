package org.belleVio.functions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class as an entry point.
 */
@Target(ElementType.TYPE)
public @interface AnnEntryPointClass {
}

/*
 * Declares an empty singleton object whose only behavior comes from Kotlin's Any.
 */
package org.belleVio.tables

object EVENT_VALUES

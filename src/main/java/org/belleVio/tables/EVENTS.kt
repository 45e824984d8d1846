/*
 * Declares a memberless singleton object; referencing it yields one shared instance without state.
 */
package org.belleVio.tables

object EVENTS

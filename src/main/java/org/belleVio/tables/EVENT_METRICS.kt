/*
 * Declares a memberless singleton object, created lazily on first access, holding no data.
 */
package org.belleVio.tables

object EVENT_METRICS

package io.internal

/**
 * Stands in for Okio's own table of hex digits, which Okio 1.x does not make public.
 */
object HexDigits {
    /**
     * Lowercase, indexed by a nibble value from 0 to 15.
     */
    private val DIGITS = "0123456789abcdef".toCharArray()

    fun digits(): CharArray = DIGITS
}

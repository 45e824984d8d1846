package app.io

import io.internal.HexDigits

/** Returns true if `byteCount` bytes of [a] from `leftOffset` equal those of [b] from `rightOffset`. */
fun rangeEquals(
        a: ByteArray,
        leftOffset: Int,
        b: ByteArray,
        rightOffset: Int,
        byteCount: Int
): Boolean {
    // Neither range is bounds-checked, so an out-of-range index throws. A byteCount of zero
    // returns true.
    for (j in 0..<byteCount) {
        if (a[j + leftOffset] != b[j + rightOffset]) {
            return false
        }
    }
    return true
}

/** Throws if `offset` and `byteCount` don't describe a range within `size`. */
internal fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
    // The OR catches either value being negative in one test, and size - offset < byteCount avoids
    // the overflow that offset + byteCount could hit. E.g. size=10, offset=8, byteCount=3 throws.
    if ((offset or byteCount) < 0L || offset > size || size - offset < byteCount) {
        throw ArrayIndexOutOfBoundsException(
                "size=$size offset=$offset byteCount=$byteCount")
    }
}

/** Reverses the order of bytes in this value. */
internal fun reverseBytesInt(i: Int): Int = (i and -0x1000000 ushr 24 or (i and 0x00ff0000 ushr 8)
        or (i and 0x0000ff00 shl 8) or (i and 0x000000ff shl 24))

/** Reverses the order of bytes in this value. */
internal fun reverseBytesShort(s: Short): Short {
    // The mask drops sign extension, so a negative short's upper bits don't leak into the swap.
    // E.g. 0x1234 becomes 0x3412.
    val i = s.toInt() and 0xffff
    return (i and 0xff00 ushr 8 or (i and 0x00ff shl 8)).toShort()
}

internal fun Byte.byteToHex(): String {
    // The result is always two characters, high nibble first. shr sign-extends negative bytes, but
    // the 0xf mask keeps each index in 0..15.
    val digits = charArrayOf(HexDigits.digits()[(this.toInt() shr 4 and 0xf)],
            HexDigits.digits()[(this.toInt() and 0xf)])
    return String(digits)
}

/**
 * Returns this value in hexadecimal without leading zeros, or "0" if the value is `0`.
 */
internal fun Int.intToHex(): String {
    // Without this case, the trim would strip all eight zero digits and return an empty string.
    if (this == 0) {
        return "0"
    }
    val buffer = CharArray(8)
    // A negative value has a nonzero top nibble, so all eight digits are kept.
    buffer[0] = HexDigits.digits()[this shr 28 and 0xf]
    buffer[1] = HexDigits.digits()[this shr 24 and 0xf]
    buffer[2] = HexDigits.digits()[this shr 20 and 0xf]
    buffer[3] = HexDigits.digits()[this shr 16 and 0xf]
    buffer[4] = HexDigits.digits()[this shr 12 and 0xf]
    buffer[5] = HexDigits.digits()[this shr 8 and 0xf]
    buffer[6] = HexDigits.digits()[this shr 4 and 0xf]
    buffer[7] = HexDigits.digits()[this and 0xf]
    var firstNonZero = 0
    while (firstNonZero < 8 && buffer[firstNonZero] == '0') {
        firstNonZero++
    }

    return String(buffer, firstNonZero, 8 - firstNonZero)
}

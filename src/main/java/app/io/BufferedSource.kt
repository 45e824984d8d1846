package app.io

import okio.Buffer
import okio.ByteString
import okio.Sink
import java.io.EOFException
import java.io.InputStream
import java.nio.channels.ReadableByteChannel

/**
 * A source that keeps a buffer internally and offers reads of byte arrays, byte strings,
 * strings and numbers.
 */
interface BufferedSource : Source, ReadableByteChannel {
    /** Returns this source's internal buffer.  */
    fun buffer(): Buffer

    fun getBuffer(): Buffer

    /**
     * Returns true if there are no more bytes in this source.
     */
    fun exhausted(): Boolean

    /**
     * Returns when the buffer contains at least `byteCount` bytes.
     */
    @Throws(EOFException::class)
    fun require(byteCount: Long)

    /**
     * Removes all bytes from this and returns them as a byte array.
     */
    fun readByteArray(): ByteArray

    /**
     * Removes `byteCount` bytes from this and returns them as a byte array.
     */
    @Throws(EOFException::class)
    fun readByteArray(byteCount: Long): ByteArray

    /** Removes `byteCount` bytes from this and returns them as a byte string. */
    @Throws(EOFException::class)
    fun readByteString(byteCount: Long): ByteString

    /** Removes this source's bytes and appends them to `sink`. Returns the number of bytes read. */
    fun readAll(sink: Sink): Long

    /** Removes a byte from this source and returns it. */
    @Throws(EOFException::class)
    fun readByte(): Byte

    /**
     * Removes a 32-bit signed integer from this source.
     */
    @Throws(EOFException::class)
    fun readInt(): Int

    /** Returns an input stream that reads from this source.  */
    fun inputStream(): InputStream

    fun rangeEquals(offset: Long, bytes: ByteString): Boolean

    /** Removes bytes from this source, filling `sink` with the removed bytes.  */
    @Throws(EOFException::class)
    fun readFully(sink: ByteArray)

    /**
     * Removes a 16-bit signed integer from this source.
     */
    @Throws(EOFException::class)
    fun readShort(): Short

    /**
     * Throws EOFException when the source ends before a value can be read.
     */
    @Throws(EOFException::class)
    fun readDecimalLong(): Long

    @Throws(EOFException::class)
    fun readLong(): Long

    /**
     * The return type allows null, so callers must handle a missing line.
     */
    fun readUtf8Line(): String?

    fun readUtf8(byteCount: Long): String

    /**
     * Reads and discards `byteCount` bytes from this source.
     */
    fun skip(byteCount: Long)
}

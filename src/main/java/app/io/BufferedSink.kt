package app.io

import okio.Buffer
import okio.ByteString
import okio.Sink
import java.nio.channels.WritableByteChannel

/**
 * A sink that keeps a buffer internally and offers writes of byte arrays, byte strings,
 * strings and numbers.
 */
interface BufferedSink : Sink, WritableByteChannel {
    /**
     * Returns this sink's internal buffer.
     */
    fun buffer(): Buffer

    /**
     * Writes all bytes of `source` to this sink.
     */
    fun writeByteArray(source: ByteArray): BufferedSink

    /**
     * offset and byteCount pick a slice of source; bytes outside that slice are not written. Like
     * the other writers, this returns a BufferedSink, so calls chain.
     */
    fun writeByteArrayRange(source: ByteArray, offset: Int, byteCount: Int): BufferedSink

    /**
     * Writes all buffered data to the underlying sink.
     */
    override fun flush()

    /**
     * Encodes `string` as UTF-8 and writes the resulting bytes to this sink.
     */
    fun writeUtf8(string: String): BufferedSink

    /**
     * Writes the bytes of `byteString` to this sink.
     */
    fun writeByteString(byteString: ByteString): BufferedSink

    /**
     * Writes all bytes from `source` to this sink and returns the number of bytes written.
     */
    fun writeAll(source: Source): Long

    fun emitCompleteSegments(): BufferedSink

    fun writeDecimalLong(value: Long): BufferedSink

    fun writeInt(value: Int): BufferedSink

    fun writeIntLe(value: Int): BufferedSink

    fun writeLong(value: Long): BufferedSink

    /**
     * The value is passed as an Int, while readShort on the source side returns a Short.
     */
    fun writeShort(value: Int): BufferedSink
}

/*
 * Discards every byte written by skipping it from the source buffer; flush, close and timeout do
 * nothing.
 */
package app.io

import okio.Buffer
import okio.Sink
import okio.Timeout

/** A sink that discards bytes. */
internal class BlackholeSink : Sink {
    override fun write(source: Buffer, byteCount: Long) = source.skip(byteCount)
    override fun flush() {}
    override fun timeout(): Timeout = Timeout.NONE
    override fun close() {}
}

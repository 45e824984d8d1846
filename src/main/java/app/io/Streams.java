/*
 * Wraps Okio factory calls as static helpers that turn files, output or input streams and sockets
 * into Okio Sink and Source objects, and add buffering on top of them. The file helpers differ in
 * whether they keep existing content. fileSink always appends. openFileSink always truncates.
 * appendingFileSink lets the caller choose.
 */
package app.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;
import okio.Source;

public final class Streams {
  /**
   * Opens in append mode, so bytes written go after whatever the file already holds.
   */
  public static final Sink fileSink(File file) throws FileNotFoundException {
    return Okio.appendingSink(file);
  }

  public static final Sink blackhole() {
    return Okio.blackhole();
  }

  public static final BufferedSink bufferSink(Sink sink) {
    return Okio.buffer(sink);
  }

  public static final BufferedSource bufferSource(Source source) {
    return Okio.buffer(source);
  }

  /**
   * Both a cause and a message must be present; an AssertionError with a null message returns
   * false.
   */
  public static final boolean isAndroidGetsocknameError(AssertionError error) {
    // Okio 1.x keeps its own check package-private; this is that check.
    return error.getCause() != null && error.getMessage() != null
        && error.getMessage().contains("getsockname failed");
  }

  public static final Sink appendingFileSink(File file, boolean append) throws FileNotFoundException {
    return append ? Okio.appendingSink(file) : Okio.sink(file);
  }

  public static final Sink outputStreamSink(OutputStream stream) {
    return Okio.sink(stream);
  }

  public static final Sink socketSink(Socket socket) throws IOException {
    return Okio.sink(socket);
  }

  /**
   * Bit 1 of mask forces append to false and ignores the passed value. With mask 1 the file is
   * truncated; with mask 0 the caller's append is used.
   */
  public static Sink openFileSink$default(File file, boolean append, int mask, Object marker) throws FileNotFoundException {
    return appendingFileSink(file, (mask & 1) != 0 ? false : append);
  }

  public static final Source fileSource(File file) throws FileNotFoundException {
    return Okio.source(file);
  }

  public static final Source inputStreamSource(InputStream stream) {
    return Okio.source(stream);
  }

  public static final Source socketSource(Socket socket) throws IOException {
    return Okio.source(socket);
  }

  /**
   * Passes mask 1, so the file is opened for overwrite, unlike fileSink, which appends.
   */
  public static final Sink openFileSink(File file) throws FileNotFoundException {
    return openFileSink$default(file, false, 1, null);
  }
}

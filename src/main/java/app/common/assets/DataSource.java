/*
 * Holds a Reader together with the type, name, encoding and location of the text it reads, all set
 * once by the constructor. createReader wraps a byte stream in a reader for a named encoding, and
 * turns an unsupported encoding name into an AppException that carries the name.
 */
package app.common.assets;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import app.error.AppException;

/**
 * A text resource opened for reading, with where it came from.
 */
public class DataSource {
	private final Reader reader;
	private final String type;
	private final String name;
	private final String encoding;
	private final String location;

	public DataSource(Reader reader, String type, String name, String encoding, String location) {
		this.reader = reader;
		this.type = type;
		this.name = name;
		this.encoding = encoding;
		this.location = location;
	}

	/**
	 * The encoding name is checked when the reader is built, so a bad name fails here, before
	 * anything is read.
	 */
	public static InputStreamReader createReader(InputStream in, String encoding) {
		try {
			return new InputStreamReader(in, encoding);
		} catch (UnsupportedEncodingException e) {
			throw new AppException("The encoding is not supported.\nEncoding: " + encoding, e);
		}
	}
}

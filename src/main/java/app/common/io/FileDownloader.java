/*
 * Streams what a URL returns into a file through FileUtils.copyStream, which closes the input
 * stream. An IOException from opening the URL or from copying becomes an AppException naming both
 * the URL and the file's absolute path.
 */
package app.common.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import app.core.io.FileUtils;
import app.error.AppException;

/**
 * Saves what a URL gives into a file.
 */
public class FileDownloader {

	public static void download(URL source, File destination) {
		try {
			InputStream in = source.openStream();
			FileUtils.copyStream(in, destination);
		} catch (IOException e) {
			throw new AppException("Error downloading a file\nUrl: " + source + "\nFile: " + destination.getAbsolutePath(), e);
		}
	}
}

package app.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import app.common.io.FileDownloader;
import app.error.AppException;

/**
 * File and folder helpers. The folder copies (copy, copyDirectory, moveFolder) put the source
 * folder inside the target folder under its own name: copy(a/images, b) gives b/images.
 */
public class FileUtils {

	/**
	 * Copies the stream into the file and closes the stream.
	 */
	public static void copyStream(InputStream in, File target) {
		try {
			try {
				// The output is opened inside the outer try, so the input stream is closed even
				// when the target file cannot be created.
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new AppException("Error copying a stream into a file\nFile: " + target.getAbsolutePath(), e);
		}
	}

	public static void copyFile(File source, File target) {
		try {
			// A source that cannot be opened is reported here. copyStream closes the stream once
			// it has it.
			copyStream(new FileInputStream(source), target);
		} catch (IOException e) {
			throw new AppException("Error opening a file to copy\nFile: " + source.getAbsolutePath(), e);
		}
	}

	/**
	 * Copies a file, or a folder with everything in it, into the target folder.
	 */
	public static void copy(File source, File targetFolder) {
		File target = new File(targetFolder, source.getName());
		if (source.isDirectory()) {
			// An existing folder is reused, so the copy merges into what the target already holds,
			// and files of the same name are overwritten.
			if (!target.isDirectory() && !target.mkdirs()) {
				throw new AppException("Error creating a folder\nFolder: " + target.getAbsolutePath());
			}
			for (File child : source.listFiles()) {
				copy(child, target);
			}
		} else {
			copyFile(source, target);
		}
	}

	public static void copyDirectory(File source, File targetFolder) {
		copy(source, targetFolder);
	}

	public static void moveFolder(File source, File targetFolder) {
		// The source is deleted only after the whole copy has returned. A copy that throws leaves
		// the source untouched.
		copy(source, targetFolder);
		delete(source);
	}

	/**
	 * Deletes a file, or a folder with everything in it; a missing one is left as it is.
	 */
	public static void delete(File file) {
		if (!file.exists()) {
			return;
		}
		// Children are deleted first, because a folder must be empty before it can be deleted.
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				delete(child);
			}
		}
		if (!file.delete()) {
			throw new AppException("Error deleting a file\nFile: " + file.getAbsolutePath());
		}
	}

	public static void deleteFolder(File folder) {
		delete(folder);
	}

	public static void deleteDirectory(File folder) {
		delete(folder);
	}

	public static void download(URL source, File target) {
		FileDownloader.download(source, target);
	}

	public static void downloadToFile(URL source, File target) {
		FileDownloader.download(source, target);
	}

	/**
	 * Replaces every character that is not a letter, digit, dot, dash or underscore:
	 * strNormalizeFilename("a@b c", "-") gives "a-b-c".
	 */
	public static String strNormalizeFilename(String name, String replacement) {
		// Non-ASCII letters are replaced too, one replacement per character:
		// strNormalizeFilename("é.txt", "_") gives "_.txt".
		return name.replaceAll("[^A-Za-z0-9._-]", replacement);
	}
}

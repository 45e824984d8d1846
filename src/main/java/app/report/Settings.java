/*
 * Loads a properties file through the application's open method and reads keys from it, with JVM
 * system properties overriding the file's values.
 */
package app.report;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.torsaNix.ItfApplicationBase;

public class Settings {


	public static Properties loadProperties(String fileName) {
		Properties props = new Properties();
		InputStream in = ItfApplicationBase.getInstance().open(fileName);
		try {
			props.load(in);
		} catch (IOException e) {
			throw new RuntimeException("The setting file cannot be loaded.");
		}
		return props;
	}

	/**
	 * Lookup order is a JVM system property, then the loaded file, then defValue.
	 */
	public static String getSetting(Properties settings, String key, String defValue) {
		String value = System.getProperty(key);
		// An empty-string system property still counts as set and wins over the file.
		if (value != null)
			return value;
		else
			return settings.getProperty(key, defValue);
	}
}

package app.common.localization;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import app.collection.StringKeyMap;
import app.common.assets.ResourceSource;
import app.error.AppException;

/**
 * Knows the languages shipped with the application and the translations of the current one.
 * The list is the resource "i18n/languages.properties", one line a language:
 * {@code code=Name} or {@code code=Name,AUTOMATIC} for an automatic translation. The translations
 * of a language are the resource "i18n/<code>.properties", one line a text: {@code text=translation}.
 * A text without a line is shown as it stands.
 */
public class LocalizationManager {

	/**
	 * Set by the last constructor that completed. It is null until one has run, and Translator
	 * allows for that.
	 */
	private static LocalizationManager instance;

	private final ResourceSource source;
	private final StringKeyMap<Language> cltLanguages = new StringKeyMap<Language>();
	private Language objCurrentLanguage;
	private Properties translations = new Properties();

	/**
	 * Reads the language list; the instance becomes the one Translator uses.
	 */
	public LocalizationManager(ResourceSource source) {
		this.source = source;
		Properties list = load("i18n/languages.properties");
		// The line order of the file is not kept, because stringPropertyNames gives the codes as
		// an unordered set.
		for (String code : list.stringPropertyNames()) {
			// A name cannot hold a comma, since everything after the first comma is cut off. Any
			// second part other than AUTOMATIC counts as a human translation.
			String[] parts = list.getProperty(code).split(",");
			Language language = new Language();
			language.setCode(code);
			language.setName(parts[0].trim());
			language.setAutomatic(parts.length > 1 && parts[1].trim().equals("AUTOMATIC"));
			cltLanguages.add(code, language);
		}
		// Assigned last, so a list that fails to load leaves the earlier instance in place.
		instance = this;
	}

	public static LocalizationManager getInstance() {
		return instance;
	}

	public static LocalizationManager getObjInstance() {
		return instance;
	}

	public StringKeyMap<Language> getCltLanguages() {
		return cltLanguages;
	}

	public StringKeyMap<Language> getLanguages() {
		return cltLanguages;
	}

	public boolean isSupported(String code) {
		return cltLanguages.containsKey(code);
	}

	public Language getLanguage(String code) {
		return cltLanguages.get(code);
	}

	public Language getObjCurrentLanguage() {
		return objCurrentLanguage;
	}

	/**
	 * Chooses the language; its translations are read by apply.
	 */
	public void setLanguage(String code) {
		// code must be one of cltLanguages. Otherwise the current language becomes null and apply
		// throws.
		objCurrentLanguage = getLanguage(code);
	}

	public void apply() {
		translations = load("i18n/" + objCurrentLanguage.getCode() + ".properties");
	}

	public String translate(String text) {
		return translations.getProperty(text, text);
	}

	/**
	 * The stream is closed even when reading fails. It is read as UTF-8, not as the ISO-8859-1
	 * that Properties.load uses for a stream.
	 */
	private Properties load(String name) {
		Properties properties = new Properties();
		InputStream in = source.openStream(name);
		try {
			try {
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new AppException("The resource cannot be read.\nResource name: " + name, e);
		}
		return properties;
	}

}

package app.common.localization;

/**
 * One language the application can be shown in: its code, its name and whether its translations
 * were made by a person or automatically.
 */
public class Language {

	/**
	 * SourceType and Mode carry the same two values, and both are read from the one automatic
	 * flag.
	 */
	public enum SourceType { HUMAN, AUTOMATIC }

	public enum Mode { HUMAN, AUTOMATIC }

	private String code;
	private String name;
	private boolean automatic;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * getKey and strGetLanguage both give the code.
	 */
	public String getKey() {
		return code;
	}

	public String strGetLanguage() {
		return code;
	}

	/**
	 * The region the language is used in: the device's country.
	 */
	public String strGetRegion() {
		// Read at every call, so it follows a change of the default locale.
		return java.util.Locale.getDefault().getCountry();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStrTitle() {
		return name;
	}

	public void setAutomatic(boolean automatic) {
		this.automatic = automatic;
	}

	public SourceType getSourceType() {
		return automatic ? SourceType.AUTOMATIC : SourceType.HUMAN;
	}

	public Mode getMode() {
		return automatic ? Mode.AUTOMATIC : Mode.HUMAN;
	}

}

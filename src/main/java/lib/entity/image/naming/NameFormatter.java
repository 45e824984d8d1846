package lib.entity.image.naming;

/**
 * Names an entity's image file: strNewName("dev_item", 7, ".png") gives "dev_item_7.png".
 */
public class NameFormatter {

	public static String strNewName(String prefix, int id, String extension) {
		// The extension is appended as given, so it carries its own dot.
		return prefix + "_" + id + extension;
	}
}

/*
 * Runs LocalizationManager over the test application's assets and checks what applying a language
 * changes elsewhere in the app. managerOverAssets gives the manager a ResourceSource that opens
 * each named asset. Because this openStream declares no checked exception, an IOException is
 * rethrown as an IllegalStateException. After setLanguage and apply, error descriptions from
 * ErrorReporter come in the chosen language, and the current language can be read through the
 * static instance. A text with no translation comes back unchanged.
 */
package app.core.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import app.common.assets.ResourceSource;
import app.common.localization.Language;
import app.common.localization.LocalizationManager;
import app.error.ErrorReporter;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TranslatorTest {

	private static LocalizationManager managerOverAssets() {
		return new LocalizationManager(new ResourceSource() {
			@Override
			public InputStream openStream(String name) {
				try {
					return RuntimeEnvironment.getApplication().getAssets().open(name);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	@Test
	public void textsComeInTheAppliedLanguageAndAsTheyStandWithoutATranslation() {
		LocalizationManager manager = managerOverAssets();
		assertTrue(manager.isSupported("en"));
		assertFalse(manager.isSupported("xx"));
		assertEquals(Language.Mode.HUMAN, manager.getLanguage("es").getMode());

		// Each switch calls setLanguage and then apply before any text is read.
		manager.setLanguage("es");
		manager.apply();
		assertEquals("Se ha encontrado un error inesperado\nError: java.lang.RuntimeException: x\nDescripción: x",
				ErrorReporter.describeError(new RuntimeException("x")));
		// No Spanish text is expected for this key, so it is returned as it stands.
		assertEquals("Shopping List", Translator.t("Shopping List"));
		// The applied language is read back through LocalizationManager's static instance rather
		// than the local manager.
		assertEquals("es", LocalizationManager.getObjInstance().getObjCurrentLanguage().strGetLanguage());

		manager.setLanguage("en");
		manager.apply();
		assertEquals("Cancel", Translator.translate("Cancel"));
	}
}

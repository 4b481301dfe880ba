/*
 * Checks the registration limits: an empty or made-up code is refused, and without a valid code
 * one JVM converts only ten files, leaving the eleventh without a preview.
 */
package DallaRix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

public class RegistrationTest extends PluginTestBase {

	@Test
	public void noCodeAndMadeUpCodeRefused() throws Exception {
		start("reg_code", "");
		assertFalse(start.checkRegCode());
		settings.put("reg_code", "ABCD-1234-(DallaRix)");
		assertFalse(start.checkRegCode());
	}

	@Test
	public void unregisteredJvmConvertsTenFiles() throws Exception {
		File uploads = tmp.newFolder("uploads");
		// Eleven files is one past the limit. The assertions expect the first ten in item order to
		// be converted and f10 to be left out.
		File[] files = new File[11];
		Vector<Properties> items = new Vector<Properties>();
		for (int x = 0; x < files.length; x++) {
			files[x] = image(uploads, "f" + x + ".png", 20, 20);
			items.addElement(EventTest.item(files[x].toURI().toURL().toString()));
		}
		start();
		Properties info = info("event");
		info.put("items", items);
		start.run(info);
		for (int x = 0; x < 10; x++) {
			assertTrue(preview(files[x]).exists());
		}
		assertFalse(preview(files[10]).exists());
	}
}

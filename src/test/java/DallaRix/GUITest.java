/*
 * Drives the settings round trip: setSettings, then getPrefsPanel to build the GUI, then
 * getSettings. It checks that each value comes back and that the ImageMagick path is normalised.
 */
package DallaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

/** The settings panel, headless: no dialogs are opened. */
public class GUITest {

	@Test
	public void panelShowsSettingsAndReturnsThemWithPathNormalised() throws Exception {
		Start s = new Start();
		Properties p = s.getDefaults();
		// A backslash path with no leading slash comes back as /opt/ImageMagick/: the separators
		// are turned forward and a slash is added at both ends.
		p.put("imagemagick_path", "opt\\ImageMagick");
		p.put("folder_list", new Vector<Object>(Arrays.asList("/a/", "/b/")));
		p.put("thumbnail_width", "120");
		p.put("subdirectories", "false");
		p.put("imagemagick", "true");
		s.setSettings(p);
		assertTrue(s.getPrefsPanel() instanceof GUI);
		Properties back = s.getSettings();
		assertEquals("/opt/ImageMagick/", back.get("imagemagick_path"));
		assertEquals(Arrays.asList("/a/", "/b/"), back.get("folder_list"));
		assertEquals("120", back.get("thumbnail_width"));
		assertEquals("false", back.get("subdirectories"));
		assertEquals("true", back.get("imagemagick"));
		// version is never put here, so getSettings supplies it.
		assertEquals("4.2", back.get("version"));

		Properties defaults = s.getDefaults();
		defaults.put("imagemagick_path", "");
		s.setSettings(defaults);
		back = s.getSettings();
		// An empty path stays empty rather than becoming "/", and the default folder_list comes
		// back as an empty Vector.
		assertEquals("", back.get("imagemagick_path"));
		assertEquals(new Vector<Object>(), back.get("folder_list"));
	}
}

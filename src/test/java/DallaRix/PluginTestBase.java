/*
 * Gives each test a fresh temporary web folder named in crushftp.web and builds a Start through
 * start(). Tests then look for files at the paths mirror() computes. The settings object that
 * start() passes to setSettings stays in a field, so a test can change it after setup.
 */
package DallaRix;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * What the tests share: a web folder for crushftp.web, images made on the spot, and the plug-in
 * set up as the server sets it up (getDefaults, setSettings, then run).
 */
public abstract class PluginTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File web;
	Start start;
	Properties settings;

	@Before
	public void setUpWeb() throws Exception {
		web = tmp.newFolder("web");
		// Set before every test, so the property points into this test's own temporary folder.
		System.setProperty("crushftp.web", web.getPath());
	}

	/** An enabled plug-in with the defaults, overlaid with the given keys and values. */
	Start start(String... keysAndValues) throws Exception {
		start = new Start();
		settings = start.getDefaults();
		// enabled is put before the overlay, so a caller can still pass "enabled", "false".
		settings.put("enabled", "true");
		// Keys and values alternate. An odd count fails with ArrayIndexOutOfBoundsException.
		for (int x = 0; x < keysAndValues.length; x += 2) {
			settings.put(keysAndValues[x], keysAndValues[x + 1]);
		}
		start.setSettings(settings);
		return start;
	}

	static Properties info(String action) {
		Properties info = new Properties();
		info.put("server_settings", new Properties());
		info.put("user", new Properties());
		info.put("user_info", new Properties());
		// A null action leaves the key out; ScannerTest runs the plug-in this way to start the
		// scanner.
		if (action != null) {
			info.put("action", action);
		}
		return info;
	}

	static File image(File dir, String name, int width, int height) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// A filled rectangle over the middle half keeps the image from being one flat colour. For
		// 800x600 it sits at 200,150 and measures 400x300.
		image.getGraphics().fillRect(width / 4, height / 4, width / 2, height / 2);
		// The format is the text after the last dot: "a.png" gives "png".
		ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), f);
		return f;
	}

	File mirror(File source, String extension) throws Exception {
		// The canonical parent is appended to the web images root. For example, /tmp/u/a.png with
		// ".jpg" maps to web/WebInterface/images/DallaRix/tmp/u/a.png.jpg.
		return new File(web, "WebInterface/images/DallaRix" + source.getCanonicalFile().getParent() + "/" + source.getName() + extension);
	}

	File preview(File source) throws Exception {
		return mirror(source, ".jpg");
	}

	File sidecar(File source) throws Exception {
		return mirror(source, ".exif");
	}

	static void waitFor(File f, boolean exists) throws Exception {
		// Polls every 100 ms, at most 600 times (about a minute), then fails with the path if the
		// file's state is still wrong.
		for (int x = 0; x < 600 && f.exists() != exists; x++) {
			Thread.sleep(100);
		}
		assertEquals(f.toString(), exists, f.exists());
	}

	static void assertSize(File jpeg, int width, int height) throws Exception {
		BufferedImage image = ImageIO.read(jpeg);
		// Width and height are compared as one "WxH" string, so a failure shows both.
		assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}
}

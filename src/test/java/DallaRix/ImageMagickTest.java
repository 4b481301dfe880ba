/*
 * Sends a PNG, a two-layer PSD and a file whose name holds a percent sign through the ImageMagick
 * path. Each must get a 200x150 preview, and the PNG's sidecar must carry a Geometry entry.
 * Nothing but previews and sidecars may be left in the mirror folder.
 */
package DallaRix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

/** Needs Debian's ImageMagick in /usr/bin, which .ci/run installs. */
public class ImageMagickTest extends PluginTestBase {

	@Test
	public void previewAndIdentifySidecarLayeredPsdKeptToFirstPage() throws Exception {
		// The test is skipped, not failed, where convert is not in /usr/bin.
		assumeTrue("ImageMagick in /usr/bin", new File("/usr/bin/convert").exists());
		File src = tmp.newFolder("src");
		File png = image(src, "a.png", 800, 600);
		File escaped = image(src, "c%41.png", 800, 600);
		File psd = new File(src, "layers.psd");
		// convert writes the two canvases, 400x300 white and 200x100 red, as layers of one PSD.
		// Its zero exit status is checked before going on.
		Process p = new ProcessBuilder("/usr/bin/convert", "-size", "400x300", "xc:white", "-size", "200x100", "xc:red", psd.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		start("imagemagick", "true", "imagemagick_path", "/usr/", "conversion_delay", "0");
		Vector<Properties> items = new Vector<Properties>();
		items.addElement(EventTest.item(png.toURI().toURL().toString()));
		items.addElement(EventTest.item(psd.toURI().toURL().toString()));
		// A '%' in a name reaches convert unchanged, not URL-decoded (the URL holds the plain path).
		items.addElement(EventTest.item(new java.net.URL("file", "", escaped.getPath()).toString()));
		Properties info = info("event");
		info.put("items", items);
		start.run(info);
		assertSize(preview(png), 200, 150);
		String exif = read(sidecar(png));
		assertTrue(exif, exif.contains("<Geometry>800x600+0+0</Geometry>") && exif.endsWith("</Directory></MetaData>"));
		// 200x150 is the 400x300 first layer halved. Fitting the 200x100 layer would have given
		// 200x100 instead.
		assertSize(preview(psd), 200, 150);
		assertSize(preview(escaped), 200, 150);
		String[] left = preview(psd).getParentFile().list();
		Arrays.sort(left);
		// The sorted listing holds only the three previews and three sidecars, so no per-layer or
		// intermediate files are left beside them.
		assertArrayEquals(new String[]{"a.png.exif", "a.png.jpg", "c%41.png.exif", "c%41.png.jpg", "layers.psd.exif", "layers.psd.jpg"}, left);
	}
}

/*
 * Runs upload events through the plug-in and checks the mirrored web tree: previews are scaled to
 * fit, sidecars are written, and a bad URL is passed over without stopping the items after it.
 */
package DallaRix;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;

public class EventTest extends PluginTestBase {

	/**
	 * One upload entry as an event's items vector holds it: a Properties with the file's URL
	 * string under "url". ImageMagickTest and RegistrationTest build their items with it too.
	 */
	static Properties item(String url) {
		Properties item = new Properties();
		item.put("url", url);
		return item;
	}

	@Test
	public void uploadedFilesPreviewedBadUrlSkipped() throws Exception {
		File uploads = tmp.newFolder("uploads");
		File png = image(uploads, "a.png", 800, 600);
		File gif = image(uploads, "b.gif", 60, 40);
		start();
		Vector<Properties> items = new Vector<Properties>();
		items.addElement(item(png.toURI().toURL().toString()));
		items.addElement(item("not a url"));
		items.addElement(item(gif.toURI().toURL().toString()));
		Properties info = info("event");
		info.put("items", items);
		start.run(info);
		// The 800x600 PNG comes back as 200x150, while the 60x40 GIF keeps its size, so small
		// images are not enlarged.
		assertSize(preview(png), 200, 150);
		assertTrue(sidecar(png).exists());
		assertSize(preview(gif), 60, 40);
	}

	@Test
	public void sidecarFromImageIOTreesWithAttributeOnlyLeaves() throws Exception {
		// Sanselan can't read WBMP, so its metadata comes from ImageIO.
		File wbmp = new File(tmp.newFolder("uploads"), "a.wbmp");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_BINARY), "wbmp", wbmp);
		start("file_extensions", ".wbmp");
		Vector<Properties> items = new Vector<Properties>();
		items.addElement(item(wbmp.toURI().toURL().toString()));
		Properties info = info("event");
		info.put("items", items);
		start.run(info);
		String exif = read(sidecar(wbmp));
		// The attribute-only BlackIsZero leaf must come out with a value attribute and an empty
		// body.
		assertTrue(exif, exif.contains("<Width>40</Width>") && exif.contains("<BlackIsZero value='TRUE'></BlackIsZero>"));
	}
}

/*
 * Starts the folder scanner over a temporary images folder with scan_interval 0 and checks what
 * its passes produce. It looks at fitted previews carrying the source's modification time, skipped
 * files, kept and remade previews, and removed orphans. Each test calls scan(), which runs the
 * plug-in with no action. The @After method then turns enabled off through the same settings
 * object and requires the scanner thread to end within a minute.
 */
package DallaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The folder scanner and its orphan pass. Eight conversions in all, within one JVM's ten. */
public class ScannerTest extends PluginTestBase {
	File images;

	@Before
	public void setUpImages() throws Exception {
		images = tmp.newFolder("images");
	}

	/** Starts the scanner on the images folder, passing again and again (scan_interval 0). */
	void scan(String... keysAndValues) throws Exception {
		start(keysAndValues);
		// These keys go onto the settings object after setSettings, so the plug-in is expected to
		// read that same object when it runs.
		settings.put("scan_interval", "0");
		settings.put("folder_list", new Vector<Object>(Arrays.asList(images.getPath())));
		start.run(info(null));
	}

	@After
	public void scannerStopsWhenDisabled() throws Exception {
		// dirScannerThread is a static field, so here it holds the scanner this test started.
		Thread scanner = Start.dirScannerThread;
		settings.put("enabled", "false");
		scanner.join(60000);
		assertFalse(scanner.isAlive());
	}

	@Test
	public void previewsFittedInTheBoxWithSidecarsAndTheSourceTime() throws Exception {
		File png = image(images, "a.png", 800, 600);
		File jpg = image(images, "b.jpg", 300, 400);
		File gif = image(images, "c.gif", 100, 50);
		scan();
		for (File f : new File[]{png, jpg, gif}) {
			waitFor(sidecar(f), true);
			// Each preview takes its source's modification time, and the up-to-date check in the
			// next test relies on that equality.
			assertEquals(f.lastModified(), preview(f).lastModified());
		}
		ArrayList<String> open = new ArrayList<String>();
		// /proc/self/fd holds one link per descriptor this process has open (Linux only). A link's
		// canonical path is the open file.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			open.add(fd.getCanonicalPath());
		}
		// The sources were read through ImageIO's readers, and none is left open.
		for (File f : new File[]{png, jpg, gif}) {
			assertFalse(open.toString(), open.contains(f.getCanonicalPath()));
		}
		assertSize(preview(png), 200, 150);
		// Previews are fitted inside 200x200, keeping their shape: 800x600 is scaled by 1/4 to
		// 200x150, 300x400 by 1/2 to 150x200, and 100x50 is left as it is.
		assertSize(preview(jpg), 150, 200);
		assertSize(preview(gif), 100, 50);
		assertTrue(read(sidecar(png)).contains("<ImageWidth>800</ImageWidth><ImageLength>600</ImageLength>"));
	}

	@Test
	public void upToDatePreviewKeptChangedSourceMadeAgain() throws Exception {
		File png = image(images, "a.png", 80, 60);
		scan();
		waitFor(sidecar(png), true);
		// An up-to-date preview (same time as its source) is not made again.
		File marker = new File(preview(png).getParent(), "marker");
		Files.write(marker.toPath(), "kept".getBytes());
		marker.setLastModified(png.lastModified());
		Files.write(sidecar(png).toPath(), ("<old>" + " ".repeat(2000) + "</old>").getBytes());
		Files.move(marker.toPath(), preview(png).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		// Three seconds of back-to-back passes must leave the matching preview untouched.
		Thread.sleep(3000);
		assertEquals("kept", read(preview(png)));
		// A changed source is made again, with a sidecar written afresh.
		png.setLastModified(png.lastModified() - 60000);
		// Waits up to a minute for a pass to replace the "<old>" sidecar.
		for (int x = 0; x < 600 && read(sidecar(png)).startsWith("<old>"); x++) {
			Thread.sleep(100);
		}
		assertSize(preview(png), 80, 60);
		String exif = read(sidecar(png));
		assertTrue(exif, exif.startsWith("<?xml") && exif.trim().endsWith("</MetaData>"));
	}

	@Test
	public void otherExtensionsHiddenLinksSubfoldersAndOversizedSkipped() throws Exception {
		image(images, "a.png", 30, 30);
		image(images, "b.gif", 30, 30);
		Files.write(new File(images, "c.txt").toPath(), "text".getBytes());
		image(images, ".hidden.jpg", 30, 30);
		image(images, "sub/d.jpg", 30, 30);
		File outside = image(tmp.newFolder("outside"), "link.jpg", 30, 30);
		Files.createSymbolicLink(new File(images, "link.jpg").toPath(), outside.toPath());
		File converted = image(images, "e.jpg", 30, 30);
		// Only a.png and e.jpg are listed, and a.png carries ":0", which the test name treats as
		// oversized. b.gif, c.txt, the hidden file, sub/d.jpg (with subdirectories off) and the
		// symlink are all expected to be passed over.
		scan("subdirectories", "false", "file_extensions", ".png:0, .jpg");
		waitFor(sidecar(converted), true);
		// The extra wait gives further passes time to pick up anything wrongly taken in.
		Thread.sleep(3000);
		assertEquals(new TreeSet<String>(Arrays.asList("e.jpg.exif", "e.jpg.jpg")), new TreeSet<String>(Arrays.asList(preview(converted).getParentFile().list())));
		// The link's target gets no preview under its own path either.
		assertFalse(preview(outside).exists());
	}

	@Test
	public void subfoldersWalkedWithSubdirectories() throws Exception {
		File deep = image(images, "sub/deeper/d.png", 30, 30);
		scan("subdirectories", "true");
		waitFor(sidecar(deep), true);
	}

	@Test
	public void unreadableSubfolderPassedOverScannerGoesOn() throws Exception {
		File locked = new File(images, "locked");
		locked.mkdir();
		// Read permission is taken from everyone, so listing the folder fails for a user who is
		// not root.
		locked.setReadable(false, false);
		File png = image(images, "a.png", 30, 30);
		scan("subdirectories", "true");
		Thread scanner = Start.dirScannerThread;
		// Checked after the scan has started. Under root the test is skipped, and the @After
		// method still stops the scanner.
		assumeTrue("a folder this user can't read (not root)", locked.list() == null);
		waitFor(sidecar(png), true);
		Thread.sleep(2000);
		// The scanner thread must survive the failed listing and keep running.
		assertTrue(scanner.isAlive());
	}

	@Test
	public void orphanPreviewsRemovedOthersKept() throws Exception {
		File kept = image(images, "kept.png", 30, 30);
		File keptPreview = preview(kept);
		// The kept preview gets its source's time, so it counts as up to date and its "kept"
		// content must survive.
		keptPreview.getParentFile().mkdirs();
		Files.write(keptPreview.toPath(), "kept".getBytes());
		keptPreview.setLastModified(kept.lastModified());
		// gone.png never exists. Its preview and sidecar are placed beside kept's preview as
		// orphans.
		File gone = new File(images, "gone.png");
		Files.write(preview(gone).toPath(), "orphan".getBytes());
		Files.write(sidecar(gone).toPath(), "orphan".getBytes());
		scan();
		// Both orphan files must be removed while the up-to-date preview is left alone.
		waitFor(preview(gone), false);
		assertFalse(sidecar(gone).exists());
		assertEquals("kept", read(keptPreview));
	}
}

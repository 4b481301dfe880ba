/*
 * Stand-in for QuickTime for Java's image importer (see quicktime.QTSession): it reads the image
 * with javax.imageio, and throws when the file can't be read.
 */
package quicktime.std.image;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import quicktime.io.QTFile;

public class GraphicsImporter {
	private BufferedImage image;

	public GraphicsImporter(QTFile file) throws Exception {
		image = ImageIO.read(file);
		if (image == null) {
			throw new Exception("Can't import " + file);
		}
	}

	public BufferedImage getImage() {
		return image;
	}
}

/*
 * Stand-in for QuickTime for Java's image producer (see quicktime.QTSession): produces the
 * drawer's image at the given size.
 */
package quicktime.app.view;

import java.awt.Dimension;
import java.awt.image.FilteredImageSource;
import java.awt.image.ReplicateScaleFilter;

public class QTImageProducer extends FilteredImageSource {

	public QTImageProducer(GraphicsImporterDrawer drawer, Dimension size) {
		super(drawer.importer.getImage().getSource(), new ReplicateScaleFilter(size.width, size.height));
	}
}

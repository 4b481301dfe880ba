/*
 * Stand-in for QuickTime for Java's importer drawer (see quicktime.QTSession).
 */
package quicktime.app.view;

import quicktime.qd.QDRect;
import quicktime.std.image.GraphicsImporter;

public class GraphicsImporterDrawer {
	GraphicsImporter importer;

	public GraphicsImporterDrawer(GraphicsImporter importer) {
		this.importer = importer;
	}

	public QDRect getDisplayBounds() {
		return new QDRect(importer.getImage().getWidth(), importer.getImage().getHeight());
	}
}

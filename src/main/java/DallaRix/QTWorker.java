/*
 * Loads an image file into an AWT Image through QuickTime for Java: open starts a QuickTime
 * session, getImage is called while it is open, and close ends it. getImage imports the file,
 * sizes the output from the drawer's display bounds, and lets the Toolkit build the Image from a
 * QTImageProducer.
 */
package DallaRix;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;

import quicktime.QTSession;
import quicktime.app.view.GraphicsImporterDrawer;
import quicktime.app.view.QTImageProducer;
import quicktime.io.QTFile;
import quicktime.qd.QDRect;
import quicktime.std.image.GraphicsImporter;

public class QTWorker {

	public void open() throws Exception
	{
		QTSession.open();		
	}
	
	public void close() {
		QTSession.close();
	}
	
	public Image getImage(File file) throws Exception
	{
		QTFile imageFile = new QTFile(file);
		GraphicsImporter myGraphicsImporter = new GraphicsImporter(imageFile);
		GraphicsImporterDrawer myDrawer = new GraphicsImporterDrawer(myGraphicsImporter);

		//get the bounds of our image
		QDRect r = myDrawer.getDisplayBounds();
		Dimension imageSize = new Dimension(r.getWidth(), r.getHeight());
        QTImageProducer qtProducer = new QTImageProducer(myDrawer, imageSize);
        return Toolkit.getDefaultToolkit().createImage(qtProducer);
	}
	
}

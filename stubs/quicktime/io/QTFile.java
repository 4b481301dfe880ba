/*
 * Stand-in for QuickTime for Java's file reference (see quicktime.QTSession).
 */
package quicktime.io;

import java.io.File;

public class QTFile extends File {

	public QTFile(File file) {
		super(file.getPath());
	}
}

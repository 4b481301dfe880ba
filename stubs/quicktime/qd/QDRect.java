/*
 * Stand-in for QuickTime for Java's rectangle (see quicktime.QTSession).
 */
package quicktime.qd;

public class QDRect {
	private int width;
	private int height;

	public QDRect(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}

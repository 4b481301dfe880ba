/*
 * Stand-in for QuickTime for Java, which is Apple's and needs its native runtime. The stand-in
 * decodes with javax.imageio and has no session to open or close.
 */
package quicktime;

public class QTSession {

	public static void open() throws Exception {
	}

	public static void close() {
	}
}

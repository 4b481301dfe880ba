/*
 * Stand-in for the host file server's helper class, which is not to be had. It holds only the
 * members that the plug-in calls.
 */
package crushftp.handlers;

public class Common {

	public static boolean machine_is_x() {
		return System.getProperty("os.name", "").toUpperCase().startsWith("MAC OS X");
	}

	public static boolean machine_is_windows() {
		return System.getProperty("os.name", "").toUpperCase().indexOf("WINDOWS") >= 0;
	}

	/**
	 * The server's registration decoder is not had. This decodes nothing and returns its input,
	 * which every caller treats as no code, so the registration check always refuses.
	 */
	public String decode_pass(String s) {
		return s;
	}

	public static void debug(int level, String s) {
		System.out.println(s);
	}

	public static void debug(int level, Exception e) {
		System.out.println(e);
		e.printStackTrace(System.out);
	}

	public static String replace_str(String s, String find, String replace) {
		return s.replace(find, replace);
	}

	/**
	 * Decodes %XX escapes as UTF-8 bytes; everything else, '+' included, stays as it is.
	 */
	public static String url_decode(String s) {
		byte[] in = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int x = 0; x < in.length; x++) {
			if (in[x] == '%' && x + 2 < in.length && Character.digit(in[x + 1], 16) >= 0 && Character.digit(in[x + 2], 16) >= 0) {
				out.write(Character.digit(in[x + 1], 16) * 16 + Character.digit(in[x + 2], 16));
				x += 2;
			} else {
				out.write(in[x]);
			}
		}
		return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
	}
}

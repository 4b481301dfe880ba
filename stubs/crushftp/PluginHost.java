/*
 * Stand-in for the file server's plug-in loading: it starts DallaRix.Start as the server does, and
 * no more. The server's web folder is the system property crushftp.web (default: ./web).
 *
 * Usage: prefs FILE | scan FILE | event FILE PATH... | command FILE SITE
 * FILE is a Java properties file of settings over the defaults; in it folder_list holds the
 * folders separated by File.pathSeparator.
 */
package crushftp;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;

import DallaRix.Start;

public class PluginHost {

	public static void main(String[] args) throws Exception {
		if (System.getProperty("crushftp.web") == null) {
			System.setProperty("crushftp.web", new File("web").getAbsolutePath());
		}
		String action = args[0];
		File file = new File(args[1]);
		Start plugin = new Start();
		Properties settings = plugin.getDefaults();
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				settings.load(in);
			}
			String folders = settings.getProperty("folder_list", "");
			if (!folders.equals("")) {
				settings.put("folder_list", new Vector<Object>(Arrays.asList(folders.split(File.pathSeparator))));
			}
		}
		plugin.setSettings(settings);

		if (action.equals("prefs")) {
			JFrame frame = new JFrame("DallaRix");
			frame.add(plugin.getPrefsPanel());
			frame.setSize(640, 520);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					save(plugin.getSettings(), file);
				}
			});
			frame.setVisible(true);
			return;
		}
		Properties info = new Properties();
		info.put("server_settings", new Properties());
		Properties user = new Properties();
		if (action.equals("event")) {
			Vector<Properties> items = new Vector<Properties>();
			for (int x = 2; x < args.length; x++) {
				Properties item = new Properties();
				item.put("url", new java.net.URL("file", "", new File(args[x]).getAbsolutePath()).toString());
				items.addElement(item);
			}
			info.put("action", "event");
			info.put("items", items);
			info.put("user", user);
			info.put("user_info", new Properties());
		} else if (action.equals("command")) {
			user.put("site", args[2]);
			info.put("action", "command");
			info.put("user", user);
		}
		plugin.run(info);
		if (action.equals("command")) {
			System.out.println(user.getProperty("site"));
		}
		if (!action.equals("scan")) {
			System.exit(0);
		}
	}

	static void save(Properties settings, File file) {
		Properties out = new Properties();
		for (Object key : settings.keySet()) {
			Object value = settings.get(key);
			if (value instanceof Vector) {
				String folders = "";
				for (Object folder : (Vector<?>) value) {
					folders += (folders.equals("") ? "" : File.pathSeparator) + folder;
				}
				value = folders;
			}
			out.put(key, value);
		}
		try (FileOutputStream o = new FileOutputStream(file)) {
			out.store(o, "DallaRix settings");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

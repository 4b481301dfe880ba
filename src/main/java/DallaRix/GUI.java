/*
 * Swing settings panel for a thumbnail-scanning plugin. jbInit lays out a General tab and an
 * image-tool tab using absolute coordinates. getSettings reads every control into a Properties
 * object and setSettings writes one back, using the same keys, so the two form a round trip.
 * Folder paths are kept in a DefaultListModel that the add, edit and remove buttons change, and
 * fixDir normalises each entered path. The Test button pushes the current settings into the parent
 * by reflection and then calls its testSettings, so setParent must be called before that button is
 * useful.
 */
package DallaRix;

import crushftp.handlers.Common;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class GUI extends JPanel {
	private JLabel jLabel1 = new JLabel();
	private JTextField reg_code_field = new JTextField();
	

	/**
	 * Builds every control first and only then installs a DefaultListModel on the folder list.
	 * Every later cast of folder_list.getModel() to DefaultListModel depends on this model. If
	 * layout throws, the stack trace is printed and the panel is left partly built.
	 */
	public GUI() {
		try {
			jbInit();
			folder_list.setModel(new DefaultListModel());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Receives settings and the test call by reflection. It stays null until setParent runs; with
	 * a null parent the Test button's call fails inside its try block and nothing visible happens.
	 */
	Object parent = null;
	private JPanel GeneralPanel = new JPanel();
	private JCheckBox enabled_cb = new JCheckBox();
	private JCheckBox debug_cb = new JCheckBox();
	private JScrollPane folder_list_pane = new JScrollPane();
	private JList folder_list = new JList();
	private JButton add_folder_button = new JButton();
	private JButton remove_folder_button = new JButton();
	private JCheckBox subdirectories_cb = new JCheckBox();
	private JLabel jLabel2 = new JLabel();
	private JTextField scan_interval_field = new JTextField();
	private JLabel jLabel3 = new JLabel();
	private JTextField thumbnail_width_field = new JTextField();
	private JLabel jLabel4 = new JLabel();
	private JTextField thumbnail_height_field = new JTextField();
	private JLabel jLabel5 = new JLabel();
	private JTextField file_extensions_field = new JTextField();
	private JButton confirm_code_button = new JButton();
	private JLabel jLabel6 = new JLabel();
	private JButton edit_folder_button = new JButton();
	private JTabbedPane jTabbedPane1 = new JTabbedPane();
	private JPanel ImageMagickSetupPanel = new JPanel();
	private JTextField imagemagick_path_field = new JTextField();
	private JLabel jLabel8 = new JLabel();
	private JLabel jLabel7 = new JLabel();
	private JCheckBox imagemagick_cb = new JCheckBox();
	private JLabel jLabel9 = new JLabel();
	private JTextField imagemagick_convert_field = new JTextField();
	private JTextField imagemagick_identify_field = new JTextField();
	private JLabel jLabel10 = new JLabel();
	private JLabel jLabel11 = new JLabel();
	private JTextField conversion_delay_field = new JTextField();
	private JCheckBox reverseSubdirectories_cb = new JCheckBox();
	private JButton test_btn = new JButton();
	

	public void setParent(Object parent) {
		this.parent = parent;
	}

	/**
	 * Positions every control by pixel bounds, which only take effect because the outer panel and
	 * both tab panels use a null layout. The enabled and debug boxes and the red notice sit on the
	 * outer panel above the tabbed pane, which starts at y 46, so they stay visible whichever tab
	 * is selected.
	 */
	void jbInit() throws Exception {
		jLabel1.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		jLabel1.setText("Registration Code:");
		jLabel1.setBounds(new Rectangle(15, 15, 109, 29));
		// Without a null layout manager, the setBounds calls on the children would be overridden
		// by the layout.
		setLayout(null);
		reg_code_field.setToolTipText("Register at http://www.registration.example/plugins.html");
		reg_code_field.setBounds(new Rectangle(122, 17, 294, 22));
		GeneralPanel.setLayout(null);
		enabled_cb.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		enabled_cb.setText("Enabled");
		enabled_cb.setBounds(new Rectangle(6, 6, 100, 22));
		debug_cb.setBounds(new Rectangle(122, 6, 100, 22));
		debug_cb.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		debug_cb.setText("Debug");
		folder_list_pane.setBounds(new Rectangle(15, 152, 408, 135));
		add_folder_button.setBounds(new Rectangle(427, 153, 148, 31));
		add_folder_button.setText("Add Folder...");
		add_folder_button.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				add_folder_button_actionPerformed(e);
			}
		});
		remove_folder_button.setText("Remove Folder");
		remove_folder_button.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				remove_folder_button_actionPerformed(e);
			}
		});
		remove_folder_button.setBounds(new Rectangle(427, 221, 148, 31));
		test_btn.setText("Test");
		test_btn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				test_btn_actionPerformed(e);
			}
		});
		test_btn.setBounds(new Rectangle(427, 256, 148, 31));
		subdirectories_cb.setBounds(new Rectangle(15, 101, 289, 22));
		subdirectories_cb.setText("Scan subdirectories of directories in below list.");
		subdirectories_cb.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		subdirectories_cb.setToolTipText("If enabled, all files in the folder below, and subfolders will be scanned.  Otherwise only files in the main folder will be scanned.");
		jLabel2.setBounds(new Rectangle(15, 122, 142, 29));
		jLabel2.setText("Scan interval in minutes:");
		jLabel2.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		// Default shown until setSettings replaces it with the stored value.
		scan_interval_field.setText("10");
		scan_interval_field.setBounds(new Rectangle(158, 124, 47, 22));
		jLabel3.setBounds(new Rectangle(15, 45, 123, 29));
		jLabel3.setText("Max thumbnail width:");
		jLabel3.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		thumbnail_width_field.setToolTipText("Thumbnail max width.  If the thumbnail is smaller than this, this value is ignored.");
		thumbnail_width_field.setBounds(new Rectangle(136, 47, 52, 22));
		jLabel4.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		jLabel4.setText("Max thumbnail height:");
		jLabel4.setBounds(new Rectangle(195, 45, 130, 29));
		thumbnail_height_field.setToolTipText("Thumbnail max height.  If the thumbnail is smaller than this, this value is ignored.");
		thumbnail_height_field.setBounds(new Rectangle(319, 47, 52, 22));
		jLabel5.setBounds(new Rectangle(15, 73, 152, 29));
		jLabel5.setText("Supported file extensions:");
		jLabel5.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		file_extensions_field.setToolTipText("Comma separated list of supported file types.  Any type Quicktime supports, or several Camera RAW formats can be entered.");
		file_extensions_field.setBounds(new Rectangle(160, 75, 415, 22));
		confirm_code_button.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirm_code_button_actionPerformed(e);
			}
		});
		confirm_code_button.setText("Confirm Code");
		confirm_code_button.setBounds(new Rectangle(419, 12, 133, 31));
		jLabel6.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		jLabel6.setText("<html><body>The unregistered version of this plugin will do a maximum of 10 images before it will disable itself until the next time you restart CrushFTP.  Once registered however, it will have no limits on the number of files it can process.</body></html>");
		jLabel6.setBounds(new Rectangle(13, 292, 559, 50));
		edit_folder_button.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				edit_folder_button_actionPerformed(e);
			}
		});
		edit_folder_button.setText("Edit Path...");
		edit_folder_button.setBounds(new Rectangle(427, 188, 148, 31));
		jTabbedPane1.setBounds(new Rectangle(3, 46, 608, 406));
		ImageMagickSetupPanel.setLayout(null);
		imagemagick_path_field.setBounds(new Rectangle(196, 40, 366, 22));
		imagemagick_path_field.setToolTipText("Path to where ImageMagick is at.  Needs a beginning and ending '/'.");
		jLabel8.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		jLabel8.setText("Path to ImageMagick installation:");
		jLabel8.setBounds(new Rectangle(2, 38, 196, 29));
		jLabel7.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		jLabel7.setText("<html><body>ImageMagick is a third party image manipulation software package.  It is free, and can be used by this plugin to handle the image conversions.<br> <br> Please choose the path to your ImageMagick installation.  This plugin will be using the 'convert' ImageMagick plugin to convert and scale the images.<br> <br> ImageMagick is the fastest option for handling image conversion.  It can be downloaded from www.imagemagick.org.<br> <br> --Alex </body></html>");
		jLabel7.setBounds(new Rectangle(6, 156, 575, 185));
		imagemagick_cb.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		imagemagick_cb.setText("Use ImageMagick for all conversions.");
		imagemagick_cb.setBounds(new Rectangle(0, 8, 282, 22));
		jLabel9.setBounds(new Rectangle(2, 71, 196, 29));
		jLabel9.setText("ImageMagick 'convert' command:");
		jLabel9.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		imagemagick_convert_field.setToolTipText("Command used to do thumbnail conversions.");
		imagemagick_convert_field.setBounds(new Rectangle(196, 73, 366, 22));
		imagemagick_identify_field.setBounds(new Rectangle(196, 105, 366, 22));
		imagemagick_identify_field.setToolTipText("Command used to get image info for display as exif information.");
		jLabel10.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		jLabel10.setText("ImageMagick 'identify' command:");
		jLabel10.setBounds(new Rectangle(2, 103, 196, 29));
		jLabel11.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		jLabel11.setText("Seconds delay between conversions:");
		jLabel11.setBounds(new Rectangle(311, 99, 217, 29));
		conversion_delay_field.setBounds(new Rectangle(519, 101, 47, 22));
		// Like the scan interval, this default lasts only until setSettings runs.
		conversion_delay_field.setText("10");
		reverseSubdirectories_cb.setToolTipText("If enabled, all files in the folder below, and subfolders will be scanned.  Otherwise only files in the main folder will be scanned.");
		reverseSubdirectories_cb.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		reverseSubdirectories_cb.setText("Remove thumbnails for files that don't exist anymore.");
		reverseSubdirectories_cb.setBounds(new Rectangle(225, 122, 340, 22));
		add(enabled_cb, null);
		add(debug_cb, null);
		
		JLabel lblThisPluginIs = new JLabel("This plugin is not used in CrushFTP5.  Please see the preferences, Preview tab instead.");
		lblThisPluginIs.setHorizontalAlignment(SwingConstants.CENTER);
		lblThisPluginIs.setForeground(Color.RED);
		lblThisPluginIs.setFont(new Font("Arial", Font.BOLD, 13));
		lblThisPluginIs.setBounds(15, 28, 585, 16);
		add(lblThisPluginIs);
		
		GeneralPanel.add(jLabel1, null);
		GeneralPanel.add(reg_code_field, null);
		GeneralPanel.add(subdirectories_cb, null);
		GeneralPanel.add(jLabel2, null);
		GeneralPanel.add(scan_interval_field, null);
		GeneralPanel.add(folder_list_pane, null);
		GeneralPanel.add(jLabel3, null);
		GeneralPanel.add(jLabel4, null);
		GeneralPanel.add(thumbnail_width_field, null);
		GeneralPanel.add(thumbnail_height_field, null);
		GeneralPanel.add(file_extensions_field, null);
		GeneralPanel.add(jLabel5, null);
		GeneralPanel.add(confirm_code_button, null);
		GeneralPanel.add(add_folder_button, null);
		GeneralPanel.add(jLabel6, null);
		GeneralPanel.add(remove_folder_button, null);
		GeneralPanel.add(test_btn, null);
		GeneralPanel.add(edit_folder_button, null);
		GeneralPanel.add(conversion_delay_field, null);
		GeneralPanel.add(jLabel11, null);
		GeneralPanel.add(reverseSubdirectories_cb, null);
		// The list is shown through the scroll pane's viewport, so long folder lists scroll
		// instead of overflowing the fixed 135-pixel-high area.
		folder_list_pane.setViewportView(folder_list);
		add(jTabbedPane1, null);
		jTabbedPane1.add(GeneralPanel, "General");
		jTabbedPane1.add(ImageMagickSetupPanel, "ImageMagick Setup");
		ImageMagickSetupPanel.add(jLabel8, null);
		ImageMagickSetupPanel.add(imagemagick_path_field, null);
		ImageMagickSetupPanel.add(jLabel7, null);
		ImageMagickSetupPanel.add(imagemagick_cb, null);
		ImageMagickSetupPanel.add(imagemagick_convert_field, null);
		ImageMagickSetupPanel.add(jLabel9, null);
		ImageMagickSetupPanel.add(imagemagick_identify_field, null);
		ImageMagickSetupPanel.add(jLabel10, null);
		// The panel opens on the General tab.
		jTabbedPane1.setSelectedIndex(0);
	}

	/**
	 * Text fields are stored as their raw text with no number parsing, and check boxes as "true"
	 * or "false" through string concatenation. folder_list is stored as a Vector rather than a
	 * String, so callers must read it with get, because getProperty returns null for non-String
	 * values.
	 */
	public Properties getSettings() {
		Properties p = new Properties();
		p.put("enabled", "" + enabled_cb.isSelected());
		p.put("debug", "" + debug_cb.isSelected());
		p.put("reg_code", reg_code_field.getText());
		p.put("scan_interval", scan_interval_field.getText());
		p.put("conversion_delay", conversion_delay_field.getText());
		p.put("file_extensions", file_extensions_field.getText());
		p.put("thumbnail_width", thumbnail_width_field.getText());
		p.put("thumbnail_height", thumbnail_height_field.getText());
		p.put("imagemagick_convert", imagemagick_convert_field.getText());
		p.put("imagemagick_identify", imagemagick_identify_field.getText());
		// Backslashes become slashes, and a non-empty path is given a leading and trailing slash.
		// For example, C:\IM becomes C:/IM and then /C:/IM/. An empty field stays empty, so an
		// unset path remains distinguishable.
		String path = imagemagick_path_field.getText();
		path = path.replace('\\', '/');
		if( path.equals("") == false ) {
		    if( path.startsWith("/") == false) {
		        path = "/" + path;
		    }
		    
		    if( path.endsWith("/") == false) {
		        path = path + "/";
		    }
		}
		p.put("imagemagick_path", path);
		p.put("imagemagick", "" + imagemagick_cb.isSelected() );
		p.put("subdirectories", "" + subdirectories_cb.isSelected() );
		p.put("reverseSubdirectories", "" + reverseSubdirectories_cb.isSelected() );
		
		// The entries are copied into a new Vector, so later edits to the list model don't change
		// the returned settings.
		Vector folderList = new Vector();
		for(int x = 0; x < ((DefaultListModel)folder_list.getModel()).size(); x++) {
			folderList.addElement(((DefaultListModel) folder_list.getModel()).elementAt(x));
		}
		p.put("folder_list", folderList);
		return p;
	}
	
	/**
	 * The enabled and debug keys must be present, because getProperty returns null for a missing
	 * key and equalsIgnoreCase is then called on null. The three later check boxes default to ""
	 * and match only the exact lowercase "true", whereas those first two ignore case.
	 */
	public void setSettings(Properties p) {
		enabled_cb.setSelected(p.getProperty("enabled").equalsIgnoreCase("true"));
		debug_cb.setSelected(p.getProperty("debug").equalsIgnoreCase("true"));
		reg_code_field.setText(p.getProperty("reg_code"));
		scan_interval_field.setText(p.getProperty("scan_interval"));
		conversion_delay_field.setText(p.getProperty("conversion_delay"));
		file_extensions_field.setText(p.getProperty("file_extensions"));
		thumbnail_width_field.setText(p.getProperty("thumbnail_width"));
		thumbnail_height_field.setText(p.getProperty("thumbnail_height"));
		imagemagick_convert_field.setText(p.getProperty("imagemagick_convert"));
		imagemagick_identify_field.setText(p.getProperty("imagemagick_identify"));
		imagemagick_path_field.setText(p.getProperty("imagemagick_path"));
		imagemagick_cb.setSelected(p.getProperty("imagemagick", "").equals("true"));
		subdirectories_cb.setSelected(p.getProperty("subdirectories", "").equals("true"));
		reverseSubdirectories_cb.setSelected(p.getProperty("reverseSubdirectories", "").equals("true"));
		
		// A missing folder list, or one held as a String (as when the settings came from plain
		// text), is replaced with an empty Vector inside the caller's Properties itself. This lets
		// the cast below succeed.
		if( p.get("folder_list") == null || p.get("folder_list") instanceof String )
			p.put("folder_list", new Vector());
		
		Vector folderList = (Vector)p.get("folder_list");
		if( folderList == null )
			folderList = new Vector();
		
		((DefaultListModel)folder_list.getModel()).removeAllElements();
		// The model is cleared first and then refilled in stored order, so calling setSettings
		// twice doesn't duplicate entries.
		for(int x = 0; x < folderList.size(); x++) {
			((DefaultListModel) folder_list.getModel()).addElement(folderList.elementAt(x));
		}
	}

	/**
	 * Sends the values currently shown, not the last saved ones, by calling the parent's
	 * setSettings before its no-argument testSettings. Any reflection or test failure is
	 * swallowed, so the button gives no feedback of its own.
	 */
	void test_btn_actionPerformed(ActionEvent e) {
		Properties p = getSettings();
		try {
			Method setSettings = parent.getClass().getMethod("setSettings", Properties.class);
			setSettings.invoke(parent, new Object[]{p});
			Method testSettings = parent.getClass().getMethod("testSettings", null);
			testSettings.invoke(parent, null);
		} catch(Exception e1) {
		}
	}
	

    /**
     * Normalises a folder path in three steps: backslashes to slashes, then a trailing slash, then
     * a leading slash. For example, C:\pics becomes C:/pics, then C:/pics/, then /C:/pics/. An
     * empty string becomes "/", and an already normalised path is returned unchanged.
     */
    public String fixDir(String the_dir) {
    	the_dir = the_dir.replace('\\', '/');
		if( the_dir.endsWith("/") == false )
			the_dir = the_dir + "/";
		if( the_dir.startsWith("/") == false )
			the_dir = "/" + the_dir;
		return the_dir;
		
    }
	void add_folder_button_actionPerformed(ActionEvent e) {
		if( System.getProperties().get("crushftp.remoteadmin_url") != null && 
			 System.getProperties().getProperty("crushftp.remoteadmin_url").indexOf("127.0.0.1") < 0) {
				Object obj = JOptionPane.showInputDialog(null, "Enter a valid path:");
		    	if( obj != null ) {
					((DefaultListModel)folder_list.getModel()).addElement(fixDir(obj.toString()));
				}
		}
		else {
			JFileChooser d = new JFileChooser();
	        d.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	
	        // The chooser starts in the process's working directory.
	        d.setCurrentDirectory(new File("./"));
	        d.setApproveButtonText("Pick");
	        d.setFileFilter(null);
	
	        int res = d.showOpenDialog(this);
	
	        String the_dir = "";
	        // Cancel or a dialog error returns before anything is added.
	        if (res != JFileChooser.APPROVE_OPTION) {
	            return;
	        }
	
	        File f = d.getSelectedFile();
	        the_dir = f.toString();
	
			((DefaultListModel)folder_list.getModel()).addElement(fixDir(the_dir));
		}
	}

	/**
	 * When nothing is selected, getSelectedIndex is -1 and nothing is removed. With several rows
	 * selected, only the lowest selected row is removed.
	 */
	void remove_folder_button_actionPerformed(ActionEvent e) {
		if( folder_list.getSelectedIndex() >= 0 ) {
			((DefaultListModel)folder_list.getModel()).removeElementAt(folder_list.getSelectedIndex());
		}
	}

	/**
	 * Only reports whether the entered code is valid; nothing is stored here. The code counts as
	 * valid only if the decoded text contains "(DallaRix)".
	 */
	void confirm_code_button_actionPerformed(ActionEvent e) {
		Common c = new Common();
		String code = "";
		String enc_code = reg_code_field.getText();
		try {
			// If decoding throws, the trace is printed and code stays "", so the check below
			// reports failure.
			code  = c.decode_pass(enc_code);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		// An input that decode_pass returns unchanged is treated as not decoded at all, so text
		// typed directly into the field isn't accepted as-is.
		if( code.equals(enc_code) )
			code = "";
		if( code.indexOf("(DallaRix)") >= 0 )
			JOptionPane.showMessageDialog(null, "Thanks!\r\n\r\nCode confirmed!\r\n\r\nPlugin is registered!");
		else {
			JOptionPane.showMessageDialog(null, "Code confirmation failed!\r\n\r\nPlugin is not registered!");
		}
	}

	/**
	 * The dialog is prefilled with the selected path, and the result is normalised by fixDir and
	 * written back at the same index. Cancelling leaves the entry untouched, and with no selection
	 * the button does nothing.
	 */
	void edit_folder_button_actionPerformed(ActionEvent e) {
		if( folder_list.getSelectedIndex() >= 0 ) {
			String s = ((DefaultListModel)folder_list.getModel()).elementAt(folder_list.getSelectedIndex()).toString();
			Object obj = JOptionPane.showInputDialog(null, "Enter a valid path:", s);
	    	if( obj != null ) {
				((DefaultListModel)folder_list.getModel()).setElementAt(fixDir(obj.toString()), folder_list.getSelectedIndex());
			}
		}
	}
}

/*
 * Watches configured folders on a background thread and writes a scaled JPEG preview and an XML
 * metadata file for each matching image into a mirror tree under the host's web images folder; it
 * also converts single files named in event calls. run starts one scanner thread. Each pass of
 * that thread rechecks registration and opens QTWorker if needed. It then deletes orphan previews
 * through reverseRecurseConvert and doReverseConvert, walks each source folder through
 * recurseConvert into doConvert, and sleeps for scan_interval minutes. doConvert filters files,
 * skips previews that are already current, and runs convert on a worker thread that it polls
 * through a shared status Properties; convert loads the image through ImageMagick, QuickTime or
 * ImageIO and hands it to exportImage. Settings must be supplied through setSettings or the GUI
 * before run, because run reads "enabled" and msg reads "debug" with no default.
 */
package DallaRix;

import crushftp.handlers.Common;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Plugin object; settings is shared by reference with the GUI panel once one exists.
 */
public class Start implements java.io.Serializable{
	Properties settings = new Properties();
	String version = "4.2";
	GUI g = null;
	/**
	 * Static, so one scanner serves every instance; the runner resets it to null when its loop
	 * ends, which lets a later run call start a new one.
	 */
	static Thread dirScannerThread = null;
	/**
	 * Static cache: once checkRegCode has returned true, it keeps returning true without decoding
	 * again.
	 */
	private static boolean registered = false;
	/**
	 * Counts conversion attempts made while unregistered, across all instances; only the first ten
	 * go ahead.
	 */
	private static int convertedFileCount=0;
	/**
	 * Shared by the scanner thread and the event path; doConvert sets it to null after a timeout,
	 * so later steps fall back to ImageIO unless it is recreated.
	 */
	QTWorker qt = null;
	
	/**
	 * Sample run with one folder and ImageMagick turned on; info carries no "action", so only the
	 * scanner starts, and every exception is swallowed.
	 */
	public static void main(String args[]){
		Start s = new Start();
		Properties p = s.getDefaults();
		try{
			p.put("enabled", "true");
			p.put("debug", "true");
			Vector folders = new Vector();
			folders.addElement("/Users/exampleuser/Desktop/images/");
			p.put("folder_list", folders);
			p.put("imagemagick", "true");
			p.put("imagemagick_path", "/Applications/ImageMagick-6.3.6/");
			p.put("imagemagick_convert", "+profile \"*\" -colorspace RGB -strip -alpha off -geometry %x%x%y% -quality 75 %src% %dest%");
			p.put("imagemagick_identify", "-verbose %src%");
			s.setSettings(p);
			Properties info = new Properties();
			info.put("server_settings", new Properties());
			s.run(info);
		}catch(Exception e){
		}
	}
	
	/**
	 * Every value is a String; doConvert splits file_extensions on commas and matches by
	 * substring, so the spaces after the commas do no harm, and an entry may carry ":N" as a size
	 * cap in megabytes.
	 */
	public Properties getDefaults(){
		Properties p = new Properties();
		p.put("enabled", "false");
		p.put("debug", "false");
		p.put("reg_code", "");
		p.put("scan_interval", "10"); // minutes
		p.put("conversion_delay", "10"); // seconds
		p.put("file_extensions", ".jpg, .jpeg, .gif, .png, .bmp, .ai, .pdf, .psd, .tif, .tiff, .cr2, .dng, .crw, .dcr, .mrw, .nef, .orf, .pef, .srf, .eps");
		p.put("subdirectories", "true");
		p.put("reverseSubdirectories", "true"); // delete orphan preview files.
		p.put("thumbnail_width", "200");
		p.put("thumbnail_height", "200");
		p.put("imagemagick_path", "/Applications/ImageMagick-6.3.6/");
		p.put("imagemagick", "false");
		p.put("imagemagick_convert", "+profile \"*\" -colorspace RGB -strip -alpha off -geometry %x%x%y% -quality 75 %src% %dest%");
		p.put("imagemagick_identify", "-verbose %src%");
		// A String here means no folders are set; the scanner only scans when folder_list holds a
		// Vector.
		p.put("folder_list", "");
		
		p.put("version", version);
		return p;
	}
	
	/**
	 * The object is stored as given, not copied, so later changes by the caller or the GUI show up
	 * in the next scanner pass.
	 */
	public void setSettings(Properties p) throws Exception{
		settings = p;
		if(g!=null){
			g.setSettings(settings);
		}
	}
	
	/**
	 * When a panel exists, its settings replace the stored ones; "version" is written back on
	 * every call.
	 */
	public Properties getSettings(){
		if(g!=null){
			settings = g.getSettings();
		}
		settings.put("version", version);
		return settings;
	}
	
	/**
	 * Creates the GUI once and reuses it, pushing the current settings into it on every call.
	 */
	public JPanel getPrefsPanel(){
		if(g==null){
			g = new GUI();
		}
		g.setParent(this);
		g.setSettings(settings);
		return g;
	}
	
	public Object run(Properties info){
		// Throws NullPointerException if "enabled" is missing, so settings must come from
		// getDefaults or carry that key.
		if(!settings.getProperty("enabled").equalsIgnoreCase("true")){
			return null;
		}
		// Refills the ICC name table on each call; getExif1 reads it to name the color space.
		setupIcc();
		
		Properties server_settings = (Properties)info.get("server_settings");
		// The lock is the server_settings object, so concurrent run calls that pass the same
		// object cannot both see null and start two scanners.
		synchronized(server_settings){
			if(dirScannerThread==null){
				msg("Started directory scanner.");
				class Runner implements Runnable{
					public void run() {
						try{
							do{
								if(!(settings.get("folder_list") instanceof String)){
									Vector folderList = (Vector)settings.get("folder_list");
									if(folderList==null){
										folderList = new Vector();
									}
									// Rechecked on every pass, so a code entered in the settings
									// takes effect without a restart.
									registered = checkRegCode();
									// A QuickTime worker is only created when
									// Common.machine_is_x() holds and ImageMagick is off;
									// otherwise any qt left from an event call is reused.
									if(Common.machine_is_x() && settings.getProperty("imagemagick", "").equals("false") && qt==null){
										qt = new QTWorker();
									}
									if(qt!=null){
										qt.open();
									}
									for(int x=0;x<folderList.size();x++){
										String path = folderList.elementAt(x).toString();
										File f = new File(path);
										String path2 = f.getPath();
										try{path2 = f.getCanonicalPath();}catch(Exception e){}
										// getDestPath mirrors the parent folder, and the folder's
										// own name is appended: "/data/pics" gives
										// <web>/WebInterface/images/DallaRix/data/ and then
										// .../data/pics/.
										String dest = getDestPath(path2);
										new File(dest).mkdirs();
										dest = dest + f.getName() + "/";
										
										msg("Checking for deleted files:" + dest);
										// The orphan sweep runs before conversion and always goes
										// ten levels deep, whatever "subdirectories" says.
										if(get("reverseSubdirectories").equals("true")){
											reverseRecurseConvert(dest,0,10);
										}
										
										msg("Checking path:" + path);
										// depth is 0 so far unless user sets subdirectories to true
										recurseConvert(path,0,settings.getProperty("subdirectories","").equals("true")?10:0);
									}
									if(qt!=null){
										qt.close();
									}
								}
								
								// Minutes to milliseconds: "10" gives 600000 ms; an interrupt or a
								// non-numeric value throws, which ends the loop through the catch
								// below.
								Thread.sleep(Integer.parseInt(settings.getProperty("scan_interval", "10"))*1000*60);
							}while(settings.getProperty("enabled").equalsIgnoreCase("true"));
						}catch(Exception e){
							msg(e);
						}
						dirScannerThread = null;
					}
					/**
					 * depth counts the folders entered; with max_depth 0 only the files directly
					 * inside the start folder are converted, because a subfolder call at depth 1
					 * returns at once.
					 */
					public void recurseConvert(String real_path, int depth, int max_depth){
						if(depth>max_depth){
							return;
						}
						File f = new File(real_path);
						// A trailing "/" is added to the canonical path so that child names can be
						// appended by plain concatenation.
						try{real_path = f.getCanonicalPath() + "/"; f = new File(real_path);}catch(Exception e){}
						if(f.isDirectory()){
							// An unreadable folder lists as null and is passed over.
							String files[] = f.list();
							for(int x=0;files!=null && x<files.length;x++){
								File f2 = new File(real_path+files[x]);
								// symbolic links are skipped
								if(!isSymbolicLink(f2.getAbsolutePath())){
									if(f2.isDirectory()){
										recurseConvert(real_path+files[x]+"/", depth+1, max_depth);
									}else{
										doConvert(f2);
									}
								}
							}
						}else{
							doConvert(f);
						}
					}
					/**
					 * Walks the preview tree, not the source tree, and hands each preview file to
					 * doReverseConvert to check that its source still exists.
					 */
					public void reverseRecurseConvert(String real_path, int depth, int max_depth){
						if(depth>max_depth){
							return;
						}
						File f = new File(real_path);
						try{real_path = f.getCanonicalPath() + "/"; f = new File(real_path);}catch(Exception e){}
						if(f.isDirectory()){
							String files[] = f.list();
							for(int x=0;x<files.length;x++){
								File f2 = new File(real_path+files[x]);
								// symbolic links are skipped
								if(!isSymbolicLink(f2.getAbsolutePath())){
									if(f2.isDirectory()){
										reverseRecurseConvert(real_path+files[x]+"/", depth+1, max_depth);
									}else{
										doReverseConvert(f2);
									}
								}
							}
						}else{
							doReverseConvert(f);
						}
					}
					
					/**
					 * Treats any path whose absolute and canonical forms differ as a link; when
					 * canonicalization fails, the path counts as not a link and is followed.
					 */
					public boolean isSymbolicLink(String link_name){
		                try{
		                        // For directory
		                        // unit.getAbsolutePath() -> /zz/unit
		                        // unit.getCanonicalPath() -> /var/unit    (/var is symlinked)
		                        File f = new File(link_name);
		                        if(f.getAbsolutePath().equals(f.getCanonicalPath())){
		                                return false;
		                        }
		                        else{
		                                return true;
		                        }
		                }catch(java.io.IOException ex){
		                        return false;
		                }
		            }
				};
				Runner r =  new Runner();
				dirScannerThread = new Thread(r);
				dirScannerThread.setName("DallaRix:dirScanner");
				// Lowest priority, so scanning and conversion yield to the server's own threads.
				dirScannerThread.setPriority(Thread.MIN_PRIORITY);
				dirScannerThread.start();
			}
		}
		// "command" only tags the user's site string, appending the marker once so that repeated
		// calls do not stack it.
		if(info.getProperty("action", "").equals("command")){
			Properties user = (Properties)info.get("user");
			if(user==null){
				user = new Properties();
			}
			if(user.getProperty("site", "").indexOf("(DallaRix)")<0){
				user.put("site", user.getProperty("site", "") + "(DallaRix)");
			}
		}else if(info.getProperty("action", "").equals("event")){
			Vector items = (Vector)info.get("items");
			msg("item list size:" + items.size());
			msg("items:" + items);
			registered = checkRegCode();
			try{
				// Probes for the QuickTime classes first; when they are absent the exception is
				// swallowed and conversion goes on without qt.
				Class.forName("quicktime.QTSession");
				if(qt==null){
					qt = new QTWorker();
				}
				qt.open();
			}catch(Exception e){
			}
			for(int x=0;x<items.size();x++){
				Properties p = (Properties)items.elementAt(x);
				msg("Processing item:" + p.toString());
				String path = "";
				try{
					path = new java.net.URL(p.getProperty("url", "")).getPath();
				}catch(Exception e){
					msg(e);
				}
				msg("Processing item's path:" + path);
				doConvert(new File(path));
			}
			if(qt!=null){
				qt.close();
			}
		}
		return null;
	}
		
	/**
	 * An empty code is unregistered; a code whose decoded text equals the input is treated as
	 * undecodable; otherwise the code is accepted only when the decoded text contains
	 * "(DallaRix)". A missing "reg_code" key throws.
	 */
	public boolean checkRegCode(){
		Common c = new Common();
		String code = "";
		if(settings.getProperty("reg_code").trim().equals("")){
			return false;
		}
		if(registered){
			return true;
		}
		try{
			code = c.decode_pass(settings.getProperty("reg_code"));
		}catch(Exception ee){
			msg(ee);
		}
		msg("Checking reg code:"+code);
		if(code.equals(settings.getProperty("reg_code"))){
			// failed to load
			code = "";
		}
		if(code.indexOf("(DallaRix)")>=0){
			return true;
		}else{
			return false;
		}
	}
	
	public void doConvert(File f){
		String name = f.getName();
		// Names with no dot, and hidden files whose names start with a dot, are ignored.
		if(name.indexOf(".")>=0 && !name.startsWith(".")){
			// The extension keeps its dot and is upper-cased: "a.Png" gives ".PNG".
			String ext = name.substring(name.lastIndexOf(".")).toUpperCase();
			String exts[] = settings.getProperty("file_extensions","").toUpperCase().split(",");
			boolean ok_ext = false;
			boolean ok_size = true;
			for(int x=0;x<exts.length;x++){
				// Matching is by substring and the first matching entry decides; for an entry
				// ".PSD:50" the cap is 50*1024*1024 = 52428800 bytes.
				if(exts[x].indexOf(ext)>=0){
					ok_ext = true;
					if(exts[x].indexOf(":")>=0){
						long size = Long.parseLong(exts[x].substring(exts[x].indexOf(":")+1)) * 1024 * 1024;
						if(f.length()>size){
							ok_size = false;
						}
					}
					break;
				}
			}
			if(!ok_ext){
				return;
			}
			if(!ok_size){
				msg("Image too large, skipping:" + f.getPath());
				return;
			}
			int thumbWidth = Integer.parseInt(settings.getProperty("thumbnail_width","200"));
			int thumbHeight = Integer.parseInt(settings.getProperty("thumbnail_height","200"));
			// build the dest folder
			
			String path = f.getPath();
			try{path = f.getCanonicalPath();}catch(Exception e){}
			String dest = getDestPath(path);
			// make the folder if it doesn't exist
			new File(dest).mkdirs();
			// make the dest file to use
			dest = dest + f.getName() + ".jpg";
			
			// exportImage and convertWithImageMagick copy the source's modification time onto the
			// preview, so equal times mean the preview is current.
			if(new File(dest).exists()){
				if(new File(path).lastModified()==new File(dest).lastModified()){
					// already exists and hasn't been modified, so skip it
					return;
				}
			}
			// The counter increments on every unregistered attempt, so files past the tenth are
			// never converted until the code is accepted.
			if(registered || (!registered && convertedFileCount++ < 10)){
				msg("Converting: " + path + "      to: " + dest);
				Properties status = new Properties();
				int loop = 0;
				int tries = 0;
				boolean useQuicktime = true;
				// Retry loop: the worker sets status to "exporting", "finished" or "failed", and
				// this thread polls it in one-second steps.
				while(true){
					msg("Starting conversion thread.");
					status.put("result", "starting");
					// Carries the arguments into convert on its own thread; "finished" means
					// convert returned without throwing, even when it returned false.
					class converterWorker implements Runnable{
						int thumbWidth;
						int thumbHeight;
						String srcFile;
						String destFile;
						String destFormat;
						boolean useQuicktime;
						Properties status;
						public converterWorker(int thumbHeight, int thumbWidth, String srcFile, String destFile, String destFormat, boolean useQuicktime, Properties status){
							this.thumbWidth = thumbWidth;
							this.thumbHeight = thumbHeight;
							this.srcFile = srcFile;
							this.destFile = destFile;
							this.destFormat = destFormat;
							this.useQuicktime = useQuicktime;
							this.status = status;
						}
						public void run(){
							try{
								convert(thumbHeight,thumbWidth,srcFile,destFile,destFormat,useQuicktime,status);
								status.put("result", "finished");
							}catch(Exception e){
								status.put("result", "failed");
							}
						}
					}
					Thread qtw = new Thread(new converterWorker(thumbHeight,thumbWidth,f.getPath(),dest,"jpg",useQuicktime,status));
					qtw.start();
					// Phase one waits up to 300 s for the worker to leave "starting". The
					// ImageMagick route never sets "exporting", so the whole external run must
					// finish inside this window.
					while(loop++ < 300 && status.getProperty("result","").equals("starting")){
						try{Thread.sleep(1000);}catch(Exception e){}
					}
					// Once the worker has moved past loading, phase two waits up to a further 300
					// s and then returns, whatever the result.
					if(!status.getProperty("result","").equals("starting")){
						loop = 0;
						msg("Waiting for conversion to finish.");
						while(loop++ < 300 && !status.getProperty("result","").equals("finished")){
							try{Thread.sleep(1000);}catch(Exception e){}
						}
						msg("Conversion result:" + status.getProperty("result",""));
						if(status.getProperty("result","").equals("finished")){
							msg("Done Converting: " + path + "      to: " + dest);
						}else{
							msg("Image conversion failed.");
						}
						return;
					}else{
						msg("Timed out converting, trying without quicktime.");
						// After a loading timeout the next attempt skips QuickTime and the shared
						// worker is closed and dropped.
						useQuicktime = false;
						qtw.interrupt();
						if(qt!=null){
							qt.close();
						}
						qt = null;
						loop = 0;
					}
					// tries is checked after each timeout and reaches 4>3 on the fifth, so at most
					// five attempts are made.
					if(tries++>3){
						return;
					}
				}
			}else{
				if(!registered && convertedFileCount >= 10){
					Common.debug(0,"DallaRix:Unregistered!  The max number of files has been reached for running this plugin unregistered.");
				}
			}
		}
	}
	
	/**
	 * Maps a preview back to its source path by removing the web-root prefix and ".jpg":
	 * .../DallaRix/data/pics/a.png.jpg gives "/data/pics/a.png", and when that file is missing the
	 * preview and its .exif sibling are deleted.
	 */
	public void doReverseConvert(File f){
		try{
			File home = new File(System.getProperty("crushftp.web") + "/WebInterface/images/DallaRix");
			String path = f.getCanonicalPath().substring(home.getCanonicalPath().length());
			if(Common.machine_is_windows()){
				// On Windows, "\C\photos\a.png.jpg" has its second backslash at index 2, giving
				// "C:\photos\a.png.jpg"; any other form gets one extra leading backslash.
				if(path.indexOf("\\", 2)<3){
					// drive letter
					path = path.substring(1,2) + ":" + path.substring(2);
				}else{
					path = "\\" + path;
				}
			}
			// Only .jpg files are handled, so .exif files are removed only together with their
			// preview.
			if(!path.toUpperCase().endsWith(".JPG")){
				return;
			}
			path = path.substring(0,path.length()-4);
			File f2 = new File(path);
			if(f.exists() && !f2.exists()){
				path = f.getCanonicalPath();
				msg("Deleting orphan:" + f);
				f.delete();
				// Matches the name convert and exportImage use: "a.png.jpg" becomes "a.png.exif".
				new File(path.substring(0,path.length()-4) + ".exif").delete();
			}
		}catch(Exception e){
			msg(e);
		}
	}
	
	public void msg(String s){
		// Throws if "debug" is missing; messages are logged only when it is exactly "true".
		if(settings.getProperty("debug").equals("true")){
			Common.debug(0, "DallaRix:"+s);
		}
	}
	
	public void msg(Exception e){
		if(settings.getProperty("debug").equals("true")){
			Common.debug(0, e);
		}
	}
		
	public String getDestPath(String path){
		// The preview folder mirrors the source's parent folder under the web images folder.
		// "C:\photos\a.png" gives "/C\photos/", then "/C/photos/", so the result is
		// <crushftp.web>/WebInterface/images/DallaRix/C/photos/.
		String destPath = new File(path).getParentFile().getPath() + "/";
		// The first character is taken as the drive letter and everything after the first colon is
		// kept.
		if(destPath.indexOf(":")>=0){
			destPath = "/" + destPath.charAt(0) + destPath.substring(destPath.indexOf(":")+1);
		}
		destPath = destPath.replace('\\', '/');
		String webPubPath = System.getProperty("crushftp.web") + "/WebInterface/images/DallaRix";
		return webPubPath + destPath;
	}
	
	/**
	 * Always shows "OK"; no setting is checked.
	 */
	public void testSettings(){
		String error = "OK";
		
		JOptionPane.showMessageDialog(null, error, "Alert", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Returns null for a missing key, which callers such as doReverseConvert and the ImageMagick
	 * methods then dereference.
	 */
	public String get(String key){
		return settings.getProperty(key);
	}
	
	public static boolean machine_is_windows(){
		try{
			// Case-insensitive check on os.name; any failure counts as not Windows.
			if(System.getProperties().getProperty("os.name").toUpperCase().indexOf("WINDOWS")<0){
				return false;
			}else{
				return true;
			}
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * With ImageMagick on, the external tools write both files and true is returned whatever
	 * happened. Otherwise the image is loaded through qt, or through the first ImageIO reader when
	 * qt is skipped, null or failing, and is then passed to exportImage.
	 */
	public boolean convert(int thumbHeight, int thumbWidth, String srcFile, String destFile, String destFormat, boolean useQuicktime, Properties status){
		Image image = null;
		String exif = "";
		
		java.io.File file = new java.io.File(srcFile);
		msg("Creating thumbnail for:"+srcFile);
		
		if(settings.getProperty("imagemagick", "").equals("true")){
			try{
				convertWithImageMagick(new File(srcFile).getCanonicalPath(),new File(destFile).getCanonicalPath());
				// once the image has been converted, try to pull the exif data out.
				exif = getInfoWithImageMagick(srcFile);
				if(exif.length()>0){
					String exifDest = destFile.substring(0,destFile.lastIndexOf(".")) + ".exif";
					java.io.RandomAccessFile out = new java.io.RandomAccessFile(exifDest, "rw");
					out.setLength(0);
					out.write(exif.getBytes());
					out.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return true; // finished.
		}
		
		try{
			if(!useQuicktime){
				// Throwing here sends control into the ImageIO fallback below; a null qt reaches
				// the same place through the NullPointerException.
				throw new Exception("Skipping Quicktime...");
			}
			msg("Using QuickTime to load image...");
			image = qt.getImage(file);
			msg("Loaded image using QuickTime.");
		}catch(Exception e){
			msg(e);
			msg("Quicktime couldn't process this file, falling back to try RAW camera support.");
			javax.imageio.stream.ImageInputStream is = null;
			try{
				is = javax.imageio.ImageIO.createImageInputStream(file);
				java.util.Iterator it = javax.imageio.ImageIO.getImageReaders(is);
				if(!it.hasNext()){
					msg("Can't load file for processing with RAW Camera support.");
					return false;
				}
				javax.imageio.ImageReader imageReader = (javax.imageio.ImageReader)it.next();
				imageReader.setInput(is);
				image = imageReader.read(0);
				try{
					msg("DallaRix:Getting exif using method 1.");
					exif = getExif1(file);
				}catch(Exception ee){
					msg(ee);
					try{
						msg("DallaRix:Getting exif using method 2.");
						exif = getExif2(imageReader.getImageMetadata(0));
					}catch(Exception eee){
						msg(eee);
					}
				}
				// When the file embeds a ready-made thumbnail, that thumbnail replaces the full
				// frame, so scaling works on the smaller image.
				if(imageReader.hasThumbnails(0)){
                    // This reads the pre-generated thumbnail.
                    image = imageReader.readThumbnail(0, 0);
				}
				imageReader.dispose();
			}catch(Exception ee){
				msg(ee);
			}finally{
				try{is.close();}catch(Exception ee){}
			}
		}
		// for RAW files, we'll do the exif loading normally
		// for ImageMagick files, those data is set within the ImageMagick method above, so skip this part.
		if(exif.length()==0){
			try{
				try{
					msg("DallaRix:Getting exif using method 1.");
					exif = getExif1(file);
				}catch(Exception ee){
					msg(ee);
					try{
						msg("DallaRix:Getting exif using method 2.");
						javax.imageio.stream.ImageInputStream is = javax.imageio.ImageIO.createImageInputStream(file);
						java.util.Iterator it = javax.imageio.ImageIO.getImageReaders(is);
						javax.imageio.ImageReader imageReader = (javax.imageio.ImageReader)it.next();
						imageReader.setInput(is);
						exif = getExif2(imageReader.getImageMetadata(0));
						is.close();
					}catch(Exception eee){
						msg(eee);
					}
				}
			}catch(Exception ee){
				msg(ee);
			}
		}
		// "exporting" tells doConvert that loading is done, which moves it from the loading wait
		// to the finishing wait.
		status.put("result","exporting");
		msg("DallaRix:Exporting image.");
		if(image!=null){
			return exportImage(thumbHeight,thumbWidth,srcFile,destFile,destFormat,image,exif);
		}else{
			return false;
		}
	}
	
	/**
	 * Keys are java.awt.color.ColorSpace type constants as decimal strings; getExif1 looks up
	 * getColorSpaceType() here and falls back to "Unknown".
	 */
	Properties icc = new Properties();
	public void setupIcc(){
		icc.put("0"  ,"XYZ");
		icc.put("1"  ,"Lab");
		icc.put("2"  ,"Luv");
		icc.put("3"  ,"YCbCr");
		icc.put("4"  ,"Yxy");
		icc.put("5"  ,"RGB");
		icc.put("6"  ,"GRAY");
		icc.put("7"  ,"HSV");
		icc.put("8"  ,"HLS");
		icc.put("9"  ,"CMYK");
		icc.put("11" ,"CMY");
		icc.put("12" ,"2CLR");
		icc.put("13" ,"3CLR");
		icc.put("14" ,"4CLR");
		icc.put("15" ,"5CLR");
		icc.put("16" ,"6CLR");
		icc.put("17" ,"7CLR");
		icc.put("18" ,"8CLR");
		icc.put("19" ,"9CLR");
		icc.put("20" ,"ACLR");
		icc.put("21" ,"BCLR");
		icc.put("22" ,"CCLR");
		icc.put("23" ,"DCLR");
		icc.put("24" ,"ECLR");
		icc.put("25" ,"FCLR");
		icc.put("1001","CIEXYZ");
		icc.put("1003","GRAY");
		icc.put("1004","LINEAR_RGB");
		icc.put("1002","PYCC");
		icc.put("1000","sRGB");
	}
	
	/**
	 * Builds metadata XML with Sanselan; width and height are cut from the dump text up to the
	 * newline after "Width: " and "Height: ", so "Width: 3000\n" gives "3000". They are added only
	 * when the metadata XML lacks them, and ColorSpace is always added.
	 */
	public String getExif1(java.io.File file) throws Exception{
		StringBuffer sb = new StringBuffer();
        print(sb,"",new org.sanselan.Sanselan().getMetadata(file));
        
        String extraInfo = new org.sanselan.Sanselan().dumpImageFile(file);
		String otherWidth = "";
		String otherHeight = "";
        if(extraInfo!=null){
	        otherWidth = extraInfo.substring(extraInfo.indexOf("Width: ")+"Width: ".length(),extraInfo.indexOf("\n",extraInfo.indexOf("Width: "))).trim();
	        otherHeight = extraInfo.substring(extraInfo.indexOf("Height: ")+"Height: ".length(), extraInfo.indexOf("\n",extraInfo.indexOf("Height: "))).trim();
	    }
        String colorSpace = "RGB";
        ICC_Profile iccp = new org.sanselan.Sanselan().getICCProfileSimple(file);
		if(iccp!=null){
			colorSpace = icc.getProperty(iccp.getColorSpaceType() + "","Unknown");
		}
		
		String xml = sb.toString();
		String extraStuff = "<ColorSpace>" + colorSpace + "</ColorSpace>";
		if(otherWidth.length()>0 && xml.indexOf("<ImageWidth>")<0){
			extraStuff = extraStuff + "<ImageWidth>" + otherWidth + "</ImageWidth>";
		}
		if(otherHeight.length()>0 && xml.indexOf("<ImageLength>")<0){
			extraStuff = extraStuff + "<ImageLength>" + otherHeight + "</ImageLength>";
		}
        // The extra elements go in before the closing Directory tag, and the wrapper tags are
        // renamed to the MetaData form that getInfoWithImageMagick also produces.
        xml = Common.replace_str(xml, "</Directory>", extraStuff + "</Directory>");
        xml = Common.replace_str(xml, "<Image MetaData>", "<MetaData>");
        xml = Common.replace_str(xml, "</Image MetaData>", "</MetaData>");
        xml = Common.replace_str(xml, "<Exif>", "");
        xml = Common.replace_str(xml, "</Exif>", "");
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + xml;
	}
	/**
	 * Writes one tree per metadata format, each preceded by an XML comment naming the format; with
	 * no formats only the XML header is returned.
	 */
	public String getExif2(javax.imageio.metadata.IIOMetadata metadata) throws Exception{
		String exif = "";
		String[] names = metadata.getMetadataFormatNames();
		if(names != null){
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < names.length; i++){
				sb.append("<!-- ========================= " + names[i] + " -->\r\n");
				print(sb,"",metadata.getAsTree(names[i]));
				sb.append("\r\n");
			}
			exif = sb.toString();
		}
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + exif;
	}
	/**
	 * Recursive: each nesting level indents by two more spaces, attribute values are single-quoted
	 * and escaped, and a node with no children is written with its trimmed, escaped value on one
	 * line.
	 */
	private static void print(StringBuffer sb,String pfx, org.w3c.dom.Node node){
		sb.append(pfx + "<" + node.getNodeName());
		
		org.w3c.dom.NamedNodeMap map = node.getAttributes();
		for (int i = 0; i < map.getLength(); i++){
			org.w3c.dom.Node attr = map.item(i);
			sb.append(" " + attr.getNodeName() + "='" + xmlEscape(String.valueOf(attr.getNodeValue())) + "'");
		}
		
		org.w3c.dom.Node ch = node.getFirstChild();
		if (ch != null){
			sb.append(">");
			// print children
			while (ch != null){
				print(sb,pfx + "  ", ch);
				ch = ch.getNextSibling();
			}
			sb.append(pfx + "</" + node.getNodeName() + ">\r\n");
		}else{
			sb.append(">");
			sb.append(xmlEscape(node.getNodeValue()==null?"":node.getNodeValue().trim()));
			sb.append("</" + node.getNodeName() + ">\r\n");
		}
	}
	
	/**
	 * Replaces the five XML special characters; s must not be null, which print ensures through
	 * String.valueOf and its null check.
	 */
	private static String xmlEscape(String s){
		StringBuffer out = new StringBuffer(s.length());
		for(int i=0;i<s.length();i++){
			char c = s.charAt(i);
			switch(c){
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	public boolean exportImage(int thumbHeight, int thumbWidth, String srcFile, String destFile, String destFormat, Image image, String exif){
		try{
			msg("DallaRix:Waiting for image to finish loading...");
			// MediaTracker blocks until an asynchronously produced image has finished loading, so
			// that its width and height are known.
			MediaTracker mediaTracker = new MediaTracker(new Container());
			mediaTracker.addImage(image, 0);
			mediaTracker.waitForID(0);
			msg("DallaRix:Image loaded.");
			
			// determine thumbnail size from WIDTH and HEIGHT
			int imageWidth  = image.getWidth(null);
			int imageHeight = image.getHeight(null);

			// If smaller, keep file at original size!
			if(imageWidth<thumbWidth){
				thumbWidth = imageWidth;
			}
			if(imageHeight<thumbHeight){
				thumbHeight = imageHeight;
			}

			double thumbRatio = (double)thumbWidth / (double)thumbHeight;
			double imageRatio = (double)imageWidth / (double)imageHeight;

			// Fits the box while keeping the aspect ratio: 3000x2000 in 200x200 gives a ratio of
			// 1.5 > 1.0, so the height becomes 200/1.5, which is 133; 1000x2000 gives 0.5, so the
			// width becomes 200*0.5 = 100.
			if(thumbRatio < imageRatio){
				thumbHeight = (int)(thumbWidth / imageRatio);
			}else{
				thumbWidth = (int)(thumbHeight * imageRatio);
			}

			// draw original image to thumbnail image object and
			// scale it to the new size on-the-fly
			msg("DallaRix:Creating scaled image...");
			// TYPE_INT_RGB has no alpha channel, so transparent areas come out opaque in the JPEG.
			BufferedImage thumbImage = new BufferedImage(thumbWidth, thumbHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics2D = thumbImage.createGraphics();
			graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			graphics2D.drawImage(image, 0, 0, thumbWidth, thumbHeight, null);
			
			msg("DallaRix:Writing scaled image :"+destFile);
			ImageIO.write(thumbImage, destFormat, new File(destFile));
			// Copying the source's time is what lets doConvert's freshness check skip this file on
			// the next scan.
			new File(destFile).setLastModified(new File(srcFile).lastModified());
			
			if(exif.length()>0){
				// create the meta data file as well!
				String exifDest = destFile.substring(0,destFile.lastIndexOf(".")) + ".exif";
				java.io.RandomAccessFile out = new java.io.RandomAccessFile(exifDest, "rw");
				out.setLength(0);
				out.write(exif.getBytes());
				out.close();
			}
			return true;
		}catch(Exception e){
			msg(e);
		}
		return false;
	}
	
	/**
	 * Reads a child process stream to its end and logs each line, so the child never stalls on a
	 * full pipe.
	 */
	class discarder implements Runnable{
		java.io.InputStream in = null;
		public discarder(java.io.InputStream in){
			this.in = in;
		}
		public void run(){
			java.io.BufferedReader br = null;
			try{
				br = new java.io.BufferedReader(new java.io.InputStreamReader(in));
				String data = "";
				while((data=br.readLine())!=null){
					msg(data);
				}
			}catch(Exception e){
				msg(e);
			}
			try{
				br.close();
			}catch(Exception e){}
		}
	}
	
	public void convertWithImageMagick(String srcFile, String destFile){
		try{
			// Each space-separated token becomes one argument. Placeholders are substituted per
			// token, then the token is URL-decoded; a file name's '%' is escaped first, so the name
			// comes through as it is.
			String convert[] = get("imagemagick_convert").split(" ");
			String convertCmd[] = null;
			// Outside Windows the environment points the tool at the install's lib and bin
			// folders; on Windows envp becomes null below.
			String envp[] = new String[]{"MAGICK_HOME=" + get("imagemagick_path"),"DYLD_LIBRARY_PATH=" + get("imagemagick_path") + "lib","PATH=/opt/local/bin:/opt/local/sbin:/bin:" + get("imagemagick_path") + "bin"};
			int offset = 1;
			if(machine_is_windows()){
				// On Windows, convert.exe in the install folder runs with no shell between, so a name
				// reaches it as one argument. A null envp inherits the environment.
				convertCmd = new String[convert.length + 1];
				convertCmd[0] = get("imagemagick_path") + "convert.exe";
				envp = null;
				offset = 1;
			}else{
				convertCmd = new String[convert.length + 1];
				convertCmd[0] = get("imagemagick_path")+"bin/convert";
				offset = 1;
			}
			for(int x=0;x<convert.length;x++){
				String s = convert[x];
				// With a thumbnail size of 200, "%x%x%y%" becomes "200x%y%" and then "200x200".
				s = Common.replace_str(s, "%x%", get("thumbnail_width"));
				s = Common.replace_str(s, "%y%", get("thumbnail_height"));
				s = Common.replace_str(s, "%src%", Common.replace_str(srcFile, "%", "%25"));
				s = Common.replace_str(s, "%dest%", Common.replace_str(destFile, "%", "%25"));
				s = Common.url_decode(s);
				convertCmd[x+offset] = s;
			}
			
			java.io.BufferedReader br = null;
			Process proc = null;
			int loops = 0;
			// With an empty install path outside Windows, "convert" is looked up on a fixed PATH
			// and no working directory is set.
			if(!machine_is_windows() && get("imagemagick_path").equals("")){
				convertCmd[0] = "convert";
				envp = new String[]{"PATH=/opt/local/bin:/opt/local/sbin:/bin"};
				proc = Runtime.getRuntime().exec(convertCmd,envp);
			}else{
				proc = Runtime.getRuntime().exec(convertCmd,envp, new java.io.File(get("imagemagick_path")));
			}
			// Any line on the error stream sets loops past 300, which skips the wait for the
			// output file. The stream is read to its end before the wait, so that convert never
			// blocks on a full pipe.
			Thread.sleep(1000);
			br = new java.io.BufferedReader(new java.io.InputStreamReader(proc.getErrorStream()));
			String data = "";
			while((data = br.readLine())!=null){
				msg(data);
				// error output was produced, so skip the wait loop below
				loops = 500;
			}
			proc.waitFor();
			// Waits up to 300 s for the output; multi-page input is written as name-0.jpg,
			// name-1.jpg and so on, so the "-0" file also ends the wait.
			while(loops++ < 300 && 
					!new java.io.File(destFile).exists() &&
					!new java.io.File(destFile.substring(0,destFile.lastIndexOf(".")) + "-" + 0 + destFile.substring(destFile.lastIndexOf("."))).exists()){
				Thread.sleep(1000);
			}
			if(br!=null){
				br.close();
			}
			if(proc!=null){
				proc.destroy();
			}
			// For "a.pdf.jpg", pages a.pdf-1.jpg up to a.pdf-499.jpg are deleted and a.pdf-0.jpg
			// is renamed to a.pdf.jpg.
			if(srcFile.toUpperCase().endsWith(".PSD") || srcFile.toUpperCase().endsWith(".PDF")){
				if(!new File(destFile).exists()){
					// multi-page output: keep the first page, delete the rest
					int x = 1;
					while(x < 500 && new File(destFile.substring(0,destFile.lastIndexOf(".")) + "-" + x + destFile.substring(destFile.lastIndexOf("."))).exists()){
						new File(destFile.substring(0,destFile.lastIndexOf(".")) + "-" + x + destFile.substring(destFile.lastIndexOf("."))).delete();
						x++;
					}
					new File(destFile.substring(0,destFile.lastIndexOf(".")) + "-" + 0 + destFile.substring(destFile.lastIndexOf("."))).renameTo(new File(destFile));
				}
			}
			new File(destFile).setLastModified(new File(srcFile).lastModified());
			Thread.sleep(3000);
		}catch(Exception e){
			msg(e);
		}
		try{
			// The conversion_delay pause runs even after a failure and throttles each ImageMagick
			// conversion.
			Thread.sleep(Integer.parseInt(get("conversion_delay"))*1000);
		}catch(Exception e){
		}
	}
	
	/**
	 * Returns "" only when no identify command is set, and convert then writes no .exif file;
	 * otherwise it always returns a non-empty MetaData document, even when nothing could be
	 * parsed.
	 */
	public String getInfoWithImageMagick(String srcFile){
		String results = "<MetaData><Directory>";
		java.io.BufferedReader br = null;
		Process proc = null;
		try{
			if(get("imagemagick_identify").equals("")){
				return "";
			}
			String identify[] = get("imagemagick_identify").split(" ");
			String identifyCmd[] = null;
			String envp[] = new String[]{"MAGICK_HOME=" + get("imagemagick_path"),"DYLD_LIBRARY_PATH=" + get("imagemagick_path") + "lib"};
			int offset = 1;
			if(machine_is_windows()){
				identifyCmd = new String[identify.length + 1];
				identifyCmd[0] = get("imagemagick_path") + "identify.exe";
				envp = null;
				offset = 1;
			}else{
				identifyCmd = new String[identify.length + 1];
				identifyCmd[0] = get("imagemagick_path")+"bin/identify";
				offset = 1;
			}
			for(int x=0;x<identify.length;x++){
				String s = identify[x];
				s = Common.replace_str(s, "%src%", Common.replace_str(srcFile, "%", "%25"));
				s = Common.url_decode(s);
				identifyCmd[x+offset] = s;
			}
			if(!machine_is_windows() && get("imagemagick_path").equals("")){
				identifyCmd[0] = "identify";
				envp = new String[]{"PATH=/opt/local/bin:/opt/local/sbin:/bin"};
				proc = Runtime.getRuntime().exec(identifyCmd,envp);
			}else{
				proc = Runtime.getRuntime().exec(identifyCmd,envp, new java.io.File(get("imagemagick_path")));
			}
			Thread.sleep(1000);
			br = new java.io.BufferedReader(new java.io.InputStreamReader(proc.getInputStream()));
			// log the error stream on a separate thread while the output is parsed here
			Thread t = new Thread(new discarder(proc.getErrorStream()));
			t.setName("DallaRix:DiscardErrorStream");
			t.start();
			
			String data = "";
			int lines = 0;
			while((data = br.readLine())!=null){
				lines++;
				// parse output here
				if(data.indexOf(":")>=0){
					String key = data.substring(0,data.indexOf(":"));
					// A line such as "  exif:Make: X" is handled again from after "exif:", giving
					// the key "Make" and the value "X".
					if(key.trim().equalsIgnoreCase("EXIF")){
						// treat this like a property same level
						data = data.substring(data.indexOf(":")+1);
						key = data.substring(0,data.indexOf(":"));
					}
					// Spaces are removed, so "Channel statistics" becomes "Channelstatistics" and
					// is matched by the exclusion list below.
					key = Common.replace_str(key," ","");
					if(!key.startsWith("0x") && key.indexOf("[")<0 && key.indexOf("]")<0 && 
							!key.equalsIgnoreCase("Image") && 
							!key.equalsIgnoreCase("red") && 
							!key.equalsIgnoreCase("green") && 
							!key.equalsIgnoreCase("blue") && 
							!key.equalsIgnoreCase("min") && 
							!key.equalsIgnoreCase("max") && 
							!key.equalsIgnoreCase("standarddeviation") && 
							!key.equalsIgnoreCase("channeldepth") &&
							!key.equalsIgnoreCase("channelstatistics") &&
							!key.equalsIgnoreCase("mean") &&
							!key.equalsIgnoreCase("version")){
						// check for numeric key
						try{
							// Keys that parse as integers are skipped; every other key becomes an
							// element.
							Integer.parseInt(key);
						}catch(Exception e){
							// if not number then add this key
							key = Common.replace_str(key, "Colorspace", "ColorSpace");
							if(data.indexOf("<")>=0 || data.indexOf(">")>=0){
								// skip these it they have a < or > in the text
							}else{
								results = results + "<" + key + ">";
								// The value is the text after the key's colon, trimmed: "
								// Resolution: 72x72" gives "72x72".
								results = results + xmlEscape(data.substring(data.indexOf(":")+1).trim());
								results = results + "</" + key + ">\r\n";
							}
						}
					}
				}
			}
			br.close();
			if(lines==0){
				br = new java.io.BufferedReader(new java.io.InputStreamReader(proc.getErrorStream()));
				while((data = br.readLine())!=null){
					msg(data);
				}
				br.close();
			}
			proc.waitFor();
		}catch(Exception e){
			msg(e);
		}
		results = results + "</Directory></MetaData>";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + results;
	}
}

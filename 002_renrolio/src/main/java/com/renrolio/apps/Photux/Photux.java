/*
 * Launcher that finds or installs a working directory, brings its LayoutEditor.jar and libs up to
 * date from a mirror server, and then starts the editor in a separate class loader. The
 * constructor does everything, in a fixed order: it checks the Java runtime, parses arguments,
 * takes the single-instance lock and searches for an existing root while a splash screen shows
 * progress. If no root is found, it asks the user where to install and can optionally place an EXE
 * or a desktop entry. It then syncs files, builds the class path and hands the forwarded arguments
 * to MainLauncher. The reset hotkey and the directory search share the instance flag
 * resetRequested, which lets the user abort the search.
 */
package com.renrolio.apps.Photux;

import com.renrolio.apps.Photux.dialog.AlreadyRunningDialog;
import com.renrolio.apps.Photux.dialog.CreateWorkspaceErrorDialog;
import com.renrolio.apps.Photux.dialog.IncompleteErrorDialog;
import com.renrolio.apps.Photux.dialog.InstallChoiceDialog;
import com.renrolio.apps.Photux.dialog.JavaTooOldDialog;
import com.renrolio.apps.Photux.dialog.OnlineErrorDialog;
import com.renrolio.phl.dialog.ProgressDialog;
import com.renrolio.phl.dialogs.disc.DiscFullDialog;
import com.renrolio.phl.dialogs.network.DefectInternetRetryDialog;
import com.renrolio.phl.launch.MainLauncher;
import com.renrolio.phl.config.PropertyLoader;
import com.renrolio.phl.cli.args.ArgParser;
import com.renrolio.phl.cli.args.ArgumentException;
import com.renrolio.phl.codec.Base64;
import com.renrolio.phl.file.DirectoryChecker;
import com.renrolio.phl.file.DirectorySearch;
import com.renrolio.phl.file.ExpiringFileLock;
import com.renrolio.phl.file.FileTools;
import com.renrolio.phl.file.WildcardFileFilter;
import com.renrolio.phl.http.HostChecker;
import com.renrolio.phl.io.StreamUtils;
import com.renrolio.phl.proxy.ProxyConfig;
import com.renrolio.phl.support.ConsolePane;
import com.renrolio.phl.support.ErrorReporter;
import com.renrolio.phl.support.OperatingSystem;
import com.renrolio.phl.support.SpecialFolders;
import com.renrolio.phl.sync.MirrorSync;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

public class Photux {
	
	/**
	 * Encoded once when the class loads and sent as an HTTP Basic Authorization header on the
	 * mirror sync requests.
	 */
	private static final String credentials = Base64.encode("USER:PASSWORD".getBytes());

	/**
	 * Tried in this order; the first server for which a MirrorSync can be constructed is used for
	 * all later downloads.
	 */
	private static final String[] syncServers = {
		"http://conf.sync-mirror.example",
		"http://conf1.sync-mirror.example",
		"http://conf2.sync-mirror.example"
	};

	/**
	 * Holds the key "RootDirectory": it is read as a search start and as an install candidate, and
	 * rewritten after every successful start.
	 */
	private static final Preferences prefs = Preferences.userRoot().node("com/renrolio/apps/Photux");
	
    /**
     * Either folder may be null; every copy into them checks for null first.
     */
    private static final File exeInstallDir = SpecialFolders.getStartMenuDir();
    private static final File desktopEntryDir = SpecialFolders.getDesktopDir();
	
	/**
	 * Programm Instanz
	 */
	private static final ExpiringFileLock instanceLock = new ExpiringFileLock("photux.lock", 3*60*1000);// 3 minuten bis ablauf
	
	/**
	 * The constructor creates the pane unconditionally, so openDebugWindow only builds one lazily
	 * when it is called before that.
	 */
	private static ConsolePane debugWindow = null;

	
	public static void openDebugWindow() {
		if(debugWindow==null)
			debugWindow = new ConsolePane();
		debugWindow.showInWindow();
	}

	

	private ProgressDialog splashWindow = null;
    private ResetHotkeyListener keyListener = new ResetHotkeyListener();
    private boolean resetRequested = false;
        
    /**
     * Runs the whole startup. Most failures end the JVM through System.exit after a dialog, so the
     * constructor returns only when the editor has been launched.
     */
    public Photux(String[] argv) throws Exception {
    	// Holds the last check that was reached, so the dialog can show where the runtime failed;
    	// for example, a missing java.net.URI leaves "1.3".
    	String step = "0.0";
    	try {
	        step = "1.0";Class.forName("java.lang.Void");
	        step = "1.1"; Class.forName("java.lang.ThreadLocal");
	        step = "1.2"; Class.forName("java.lang.StrictMath");
	        step = "1.3"; Class.forName("java.net.URI");
	        step = "1.4";
    	}
    	catch(Throwable ex) {
    		new JavaTooOldDialog(step, "1.4");
    		System.exit(1);
    	}
    	System.setProperty("java.util.prefs.syncInterval", "2000000");
        System.setProperty("swing.metalTheme", "steel");
    	
    	// The listed options take a value; other keys such as -d or -h are plain flags.
    	ArgParser args = new ArgParser(argv, "-p,--path,-f,--firewall,--drop,--image,--directory,--product");
        
    	// Help is handled before the instance lock, so it works even while another instance is
    	// running.
    	if(args.hasKey("-h") || args.hasKey("--help")) {
            printHelp();
            System.exit(0);
    	}

        debugWindow = new ConsolePane();
        
    	boolean debug = args.hasKey("-d") || args.hasKey("--debug");
    	if(debug)
    		openDebugWindow();

    	// A second instance exits here before it shows any window. The lock expires on its own if
    	// the holder stops renewing it.
    	if(!instanceLock.tryAcquire()) {
    		System.out.println("Already running.");
    		new AlreadyRunningDialog();
    		System.exit(0);
    	}
    	
        // The two numbers match the constructor's ancestorLimit and descentLimit parameters. Later
        // calls pass their own wider limits to findDirectory.
        SearchLocator searchLocator = new SearchLocator(0, 1);// Umgebungssuche
    	searchLocator.setTimeoutSeconds(20);

        File root = null;
    	if(args.hasKey("-p") || args.hasKey("--path")) {
    		String path = args.getValue(args.hasKey("--path") ? "--path" : "-p");
    		// An explicit path is still checked with isTarget, so a folder without the expected
    		// layout leaves root null and the normal search continues.
    		root = searchLocator.findDirectory(new File(path), 0, 1);
    	}

        if(args.hasKey("-f") || args.hasKey("--firewall")) {
			String firewall = args.getValue(args.hasKey("--firewall") ? "--firewall" : "-f");
			ProxyConfig pc = new ProxyConfig(firewall);
			ProxyConfig.setInstance("*", pc);
			System.out.println("Using commandline proxy: "+pc);
        }

        String keyword = null;
        String filename = null;
        Properties startProp = new Properties();
        try {
        	// readResourceText throws an IOException when the resource is absent; the catch below
        	// turns this into the default behaviour.
        	String startPropText = readResourceText("startup.conf");
        	if(startPropText!=null) {
        		System.err.println("Startup Property: found");
        		PropertyLoader.load(startPropText, startProp);
        		
		        for(Enumeration<String> en=(Enumeration<String>)startProp.propertyNames(); en.hasMoreElements(); ) {
		            String n = en.nextElement();
		            String v = startProp.getProperty(n);
		            System.out.println("Startup Property "+n+"='"+v+"'");
		        }                	
        	}
        } catch(Exception ex) {
        	System.out.println("Startup Property: missing");
        }
        
        // A missing or blank keyword becomes "photux"; keyword selects the splash image, the icon
        // names and the vendor editor jar.
        keyword = getPropertyOr(startProp, "keyword", "photux").trim();
        filename = startProp.getProperty("filename");
        String imgname = "img/"+keyword+".png";
        ImageIcon img = loadImageIcon(imgname);
        // Falls back to the default splash image only when a custom keyword has no image of its
        // own.
        if(img==null && !"photux".equals(keyword)) {
            imgname = "img/photux.png";
            img = loadImageIcon(imgname);
        }
        splashWindow = new ProgressDialog(img);
        splashWindow.setMessageColor(Color.WHITE);
        splashWindow.show();
        // The listener is attached only for the duration of the search, so Ctrl+Shift+Space only
        // has an effect while the search is running.
        splashWindow.addKeyListener(keyListener);
        
    	try {
    		// The one-second pause gives the user time to press the reset hotkey before the first
    		// search begins.
    		splashWindow.setProgress(1, "searching base directory"); Thread.currentThread().sleep(1000);

    		splashWindow.setProgress(5, "searching base directory near current dir");
	        File cur = new File(System.getProperty("user.dir"));
	        // Each step below runs only while root is still null, so the first match wins: the
	        // current dir, then the saved prefs path, then the home dir, then the wider searches
	        // around the current dir and the home dir.
	        if(root==null)
	        	root = searchLocator.findDirectory(cur, 0, 1);// Umgebungssuche    		

	        splashWindow.setProgress(8, "searching base directory from prefs");
	        if(root==null) {
	        	String preRootPath = prefs.get("RootDirectory", null);
	        	if(preRootPath!=null)
	        		root = searchLocator.findDirectory(new File(preRootPath), 0, 1);// Umgebungssuche
	        }

            splashWindow.setProgress(10, "searching base directory near user home");
	        File home = new File(System.getProperty("user.home"));
	        if(root==null)
	        	root = searchLocator.findDirectory(home, 0, 1);// Umgebungssuche
	
	        
	        splashWindow.setProgress(15, "searching base directory wide around current dir");
	        if(root==null)
	        	root = searchLocator.findDirectory(cur, 2, 3);// mehr Suchnähe
	
            splashWindow.setProgress(25, "searching base directory wide around user home");
	        if(root==null)
	        	root = searchLocator.findDirectory(home, 2, 3);// mehr Suchnähe	        
    	}
    	catch(IOException ex) {
    		// This is also where the search ends when isTarget throws after a reset request; root
    		// then keeps whatever it held before.
    		ex.printStackTrace();
    	}
        splashWindow.removeKeyListener(keyListener);
    	// A reset discards any root that was found, which forces the install dialog below.
    	if(resetRequested) {
    		root = null;
    		resetRequested = false;
    	}

    	if(root==null) {
    		splashWindow.hide();
    		// A LinkedHashSet drops duplicate candidates and keeps this order in the dialog.
    		LinkedHashSet<File> installDirSet = new LinkedHashSet<File>();
	        
	        File dataRoot;
	        
	        // The local PHOTUX folder and the prefs folder are offered only when they are
	        // writable; app data folders are offered without that check.
	        dataRoot = new File("PHOTUX").getCanonicalFile();
	        if(dataRoot.canWrite())
	        	installDirSet.add(dataRoot);

	        File[] appBaseDirs = SpecialFolders.getAppDataDirs();
	        for(int k=0; k<appBaseDirs.length; ++k)
	        	installDirSet.add(new File(appBaseDirs[k],"PHOTUX"));
	        
	        // altes PrefsVerzeichnis
	        String preRootPath = prefs.get("RootDirectory", null);
	        if(preRootPath!=null) {
		        dataRoot = new File(preRootPath);
			    if(dataRoot.canWrite())
			    	installDirSet.add(dataRoot);	        	
	        }
	        
	        File[] installDirs = installDirSet.toArray(new File[0]);
	        
	        
	        String packName = (filename==null?"Photux":filename)+".exe";
	        String packNameJar = (filename==null?"Photux":filename)+".jar";

	        URL packUrl = this.getClass().getResource(packName);
	        URL packUrlJar = this.getClass().getResource(packNameJar);
	        // Self-install options are shown only when a matching package is bundled: the EXE on
	        // Windows, or the JAR on an XDG desktop.
	        boolean display = (OperatingSystem.isXdgDesktop() && packUrlJar!=null) || (OperatingSystem.isWindows() && packUrl!=null);
			InstallChoiceDialog dialog = new InstallChoiceDialog(installDirs, true, display);
			dialog.showAllTabs();
			// Cancel exits with status 0 and a null selection exits with status 1; neither writes
			// anything.
			if(dialog.isCancelled())
				System.exit(0);

			dataRoot = dialog.getSelectedDir();

			if(dataRoot==null)
				System.exit(1);

			// A chosen folder that already holds an installation is reused as is, without any
			// copying.
			if(root==null)
		        root = searchLocator.findDirectory(dataRoot, 0, 1);// Umgebungssuche
			
			if(root==null) {
		        File workDir;
		        // Avoids nesting: choosing ".../PHOTUX" uses it directly, while any other folder
		        // gets a PHOTUX subfolder.
		        if(dataRoot.getName().equals("PHOTUX"))
		        	workDir = dataRoot;
		        else
		        	workDir = new File(dataRoot, "PHOTUX");
                // ensureWorkDir exits the JVM itself when the folder can't be written, so the code
                // below always has a writable workDir.
                ensureWorkDir(workDir);// workdir erzeugen
                root = workDir;

		        try {
		        	// Asks whether 10<<10 (10240) can be preallocated in the new folder; a false
		        	// result exits with the disc-full dialog, and an IOException exits with the
		        	// workspace dialog.
		        	if(!DirectoryChecker.canPreallocate(workDir, 10<<10)) {
		        		new DiscFullDialog().show();
		        		System.exit(1);// zumachen, weil kein Platz
		        	}
		        }
			    catch(IOException edf) {
			    	new CreateWorkspaceErrorDialog(workDir, edf);
			    	System.exit(1);// zumachen, weil kein workdir
			    }
			        
			    // bei Selfinstall
                if(display) {
    		        // The EXE goes to the start menu only when the user ticked that option and all
    		        // three preconditions hold; copy errors are printed and installation
    		        // continues.
    		        if(dialog.isStartMenuSelected() && OperatingSystem.isWindows() && packUrl!=null && exeInstallDir!=null) {
	    				System.out.println("Found self included EXE '"+packUrl+"' for usage as '"+packName+"'.");

			        	try {
				    		File targetExeFile = new File(exeInstallDir, packName); 
				    		System.out.println("Copy EXE to '"+targetExeFile+"'.");
			        		copyUrl(packUrl, targetExeFile);
						} catch (IOException e){
							e.printStackTrace();
						}
                    }
    		        
                    if(dialog.isDesktopSelected()) {
			        	if(OperatingSystem.isWindows() && packUrl!=null && desktopEntryDir!=null) {
				        	try {
					    		File targetExeFile = new File(desktopEntryDir, packName); 
					    		System.out.println("Copy EXE to '"+targetExeFile+"'.");
				        		copyUrl(packUrl, targetExeFile);
							} catch (IOException e){
								e.printStackTrace();
							}
			        	}

			        	if(OperatingSystem.isXdgDesktop() && packUrlJar!=null && desktopEntryDir!=null) {
			        		File desktopFile = new File(desktopEntryDir, (filename==null?"Photux":filename)+".desktop");
			        		// An existing desktop file is never overwritten, so the jar copy and
			        		// the entry are both skipped in that case.
			        		if(!desktopFile.exists()) {
						        try {
						    		File targetJarFile = new File(workDir, packNameJar); 
						    		System.out.println("Copy JAR to '"+targetJarFile+"'.");
					        		copyUrl(packUrlJar, targetJarFile);
						    		
						            File iconDir = new File(workDir, "icons");
						        	File iconFile = new File(iconDir, keyword+"-32.png");
						    		
					        		// This block is used twice, once for the main entry and once
					        		// for the PhotoBook action, so both launch the copied jar with
					        		// --drop and the file arguments.
					        		String end = "Name="+(filename==null?"Photux":filename)+"\n"+
					        			"GenericName=Photoproduct Designer\n"+
					        			"GenericName[de]=Fotoprodukt Designer\n"+
					        			"Comment=Offline Photoproduct Editor and Layouting Application\n"+
					        			"Comment[de]=Offline Fotoprodukt Editor und Layout Applikation\n"+
					        			"TryExec=java\n"+
					        			"Exec=java -Xms256M -Xmx1024M -jar \""+targetJarFile+"\" --drop %F\n"+
					        			"Icon="+iconFile+"\n"+
					        			"StartupNotify=true\n"+
					        			"Terminal=false\n";
						    		FileTools.writeStringToFile(
						    			desktopFile,
						    			"[Desktop Entry]\n"+
						    			"MimeType=image/jpeg;image/png;image/gif;image/*;text/plain\n"+
						    			"ServiceTypes=image/jpeg;image/png;image/gif;image/*;text/plain\n"+
						    			"Actions=PhotoBook\n"+
						    			"Categories=Photography;Graphics;2DGraphics;RasterGraphics;Java;\n"+
						    			"Type=Application\n"+
						    			end+"\n"+
						    			"[Desktop Action PhotoBook]\n"+
						    			end
						    		);
						        }
						        catch(IOException uio) {
						        	uio.printStackTrace();
						        }
			        		}
			        	}
                    }
                }
			}

			// An empty file means that no proxy is used; loadProxyConfig later reads it back this
			// way.
			File proxyConfigFile = new File(root, "proxy.config");
			ProxyConfig pc = dialog.getInstallInfo();
			if(pc==null) {
				FileTools.writeStringToFile(proxyConfigFile, "");
			}
			else {
				FileTools.writeStringToFile(proxyConfigFile, pc.toEncryptedString());
			}
			splashWindow.show();
	    }
        

        System.out.println("Starting at ROOT-Dir "+root);
        // This also covers roots that were found by the search or passed with --path, and exits if
        // the folder is not writable.
        ensureWorkDir(root);
        // Creates the marker file and folders that isTarget checks, so later starts find this
        // root. The empty LayoutEditor.jar it creates is replaced by the size check further down.
        searchLocator.createStructure(root);
        prefs.put("RootDirectory", root.toString());
        
        File proxyConfigFile = new File(root, "proxy.config");
        // A missing proxy.config triggers the network dialog. The file is written only if the user
        // confirms, so a cancel leaves it missing and the dialog returns on the next start.
        if(proxyConfigFile.exists()) 
        	loadProxyConfig(proxyConfigFile);
        else {
        	splashWindow.hide();
    		InstallChoiceDialog dialog = new InstallChoiceDialog(null, true);
			dialog.showNetworkTab();
			if(dialog.isInstallRequested()) {
				ProxyConfig pc = dialog.getInstallInfo();
				if(pc==null) {
					FileTools.writeStringToFile(proxyConfigFile, "");
				}
				else {
					FileTools.writeStringToFile(proxyConfigFile, pc.toEncryptedString());
				}
				loadProxyConfig(proxyConfigFile);
			}
			splashWindow.show();
        }
                
        // Falls back to the proxy set with --firewall when no proxy.config was loaded; the result
        // is forwarded to the editor below.
        ProxyConfig pc = ProxyConfig.lookup("*");
        if(pc == null)
        	System.out.println("Not using Proxy");
        else
        	System.out.println("Using Proxy: "+pc);

        
		File vendorsDir = new File(root, "vendors");
        File layoutsDir = new File(root, "layouts");
        File resourcesDir = new File(root, "resources");
        File imagesDir = new File(root, "images");
        File iconsDir = new File(root, "icons");
        File libDir = new File(root, "libs");

        iconsDir.mkdir();
        imagesDir.mkdir();

        splashWindow.show();
        splashWindow.setProgress(35, "preparing system");
		// Startscreen
    	try { copyResource(imgname, new File(root, "startimage.png")); } catch(Exception ex) {};

    	String[] iconRes = new String[] {
    		"img/"+keyword+"-16.png",
    		"img/"+keyword+"-24.png",
    		"img/"+keyword+"-32.png",
    		"img/"+keyword+"-48.png"
    	};
    	String[] iconNames = new String[] {
    		keyword+"-16.png",
    		keyword+"-24.png",
    		keyword+"-32.png",
    		keyword+"-48.png"
    	};
    	for(int i=0; i<iconRes.length; ++i)
        	try { copyResource(iconRes[i], new File(iconsDir, iconNames[i])); } catch(Exception ex) {};        

    	File layoutDesignerJar = new File(root, "LayoutEditor.jar");
    	try {
	        // Files under 1000 bytes, including the empty placeholder from createStructure, count
	        // as missing and are replaced with the bundled copy.
	        if(!layoutDesignerJar.exists() || layoutDesignerJar.length()<1000)
	        	copyResource("LayoutEditor.jar", layoutDesignerJar);
    	} catch(Exception ex) {};
        
        
        
        
        File lastSyncServerFile = new File(root, "update.dat");
        // readLongFile yields 0 when the file is missing or unreadable, which counts as "never
        // synced".
        long lastSyncTime = readLongFile(lastSyncServerFile);	

        // Only a first start insists on a connection: the user must retry until the host check
        // passes, or cancel and exit.
        if(lastSyncTime<=0) {// am Anfang gleich prüfen, keine Daten auf der Platte
        	splashWindow.setProgress(40, "go online for packages");
	        HostChecker hostChecker = new HostChecker();
	        while(!hostChecker.check()) {
	        	splashWindow.hide();
	    		DefectInternetRetryDialog retryDialog = new DefectInternetRetryDialog();
	            retryDialog.show();
	        	if(!retryDialog.isConfirmed())
	        		System.exit(0);// abgebrochen: Splash und Sperre freigeben
	        	splashWindow.show();
	        }
        }

        splashWindow.show();
        splashWindow.setProgress(40, "online updating system");
		MirrorSync msync = null;
    	IOException errMsync = null;
    	String mSyncServer = null;
        // errMsync keeps the last failure; a success clears it, so after the loop it is non-null
        // only when every server failed.
        for(int i=0; i<syncServers.length; ++i) {
        	System.out.println("Try starting sync with "+syncServers[i]+"/.");
	        try {
	            msync = new MirrorSync(new URL(syncServers[i]+"/"), lastSyncTime);
	            mSyncServer = syncServers[i];
				errMsync = null;
            	System.out.println("Ok starting sync with "+mSyncServer+"/.");
	            break;
	        }
	        catch(IOException ex) {
	        	errMsync = ex;
	        	msync = null;
	        }
        }

        // Deleting proxy.config here means the network dialog is shown again on the next start,
        // where a different proxy can be entered.
        if(msync==null && lastSyncTime<=0) {// immernoch null bei nie aktualisiert
       		proxyConfigFile.delete();
	        System.err.println("Bad starting sync with servers. "+errMsync);
	        if(errMsync!=null)
	        new OnlineErrorDialog(errMsync);
        }

        
        // With no mirror, all of the sync below is skipped and the editor is started with
        // --offline.
        if(msync!=null) {
        	// set user/password
	        msync.setRequestHeader("User-Agent", "photux 0.36 (13.02.2008) 1-0");
	        msync.setRequestHeader("Authorization", "Basic "+credentials);
        
	        msync.setUseSyncList(true);
	        
		    boolean defaultLayoutEditor = true;
        	if(keyword!=null) {
	        	File vendorJar = new File(root, "LayoutEditor-"+keyword+".jar");
	        	
	            System.out.println("Try loading vendor LayoutEditor-"+keyword+".jar");
	        	if(vendorJar.exists()) {
	        		long vendorModTime = vendorJar.lastModified();
	        		// The wildcard also matches the vendor jar itself, but it can never be newer
	        		// than itself, so only other editor jars force an update.
	        		File[] layoutEditorJars = root.listFiles(new WildcardFileFilter("LayoutEditor-*.jar"));
	        		if(layoutEditorJars!=null)
		        		for(int i=0; i<layoutEditorJars.length; ++i) {
		        			if(layoutEditorJars[i].lastModified()>vendorModTime) {
		        	            System.out.println("Found newer "+layoutEditorJars[i].getName()+", force update for "+vendorJar.getName()+".");
		        				msync.forceFile(vendorJar);
		        				break;
		        			}
		        		}
	        	}
	        	else
        			msync.forceFile(vendorJar);        			
	    		try {
	            	// Ensures a target file exists before the sync; if the download fails, the
	            	// empty file stays below 1000 bytes and is deleted below.
	            	vendorJar.createNewFile();
		            System.out.println("Loading vendor LayoutEditor-"+keyword+".jar");
	    			msync.syncFileFrom(vendorJar, new URL(mSyncServer+"/updates/"));
	    		}
	    		catch(IOException ioex) {
	    			System.err.println("Unable loading vendor LayoutEditor-"+keyword+".jar");
	    			ioex.printStackTrace();
	    		}
	    		// A usable vendor jar replaces LayoutEditor.jar and turns off the default
	    		// download; otherwise the default jar is synced instead.
	    		if(vendorJar.isFile() && vendorJar.length()>=1000) {
	    			FileTools.copy(vendorJar, layoutDesignerJar);
		            System.out.println("Using vendor "+vendorJar.getName()+" as LayoutEditor.jar");
					defaultLayoutEditor = false;
	    		}
	    		else
	    			vendorJar.delete();
        	}        	
        	if(defaultLayoutEditor) {   		
	            System.out.println("Loading normal LayoutEditor.jar");
	    		try {
	    			layoutDesignerJar.createNewFile();
	    			msync.syncFileFrom(layoutDesignerJar, new URL(mSyncServer+"/updates/"));
	    		}
	    		catch(IOException uioex) {
	    			System.err.println("Unable loading normal LayoutEditor.jar");
	    			uioex.printStackTrace();
	    		}
        	}

        	
    		try {
    	        File libsDir = new File(root, "libs");
    	        libsDir.mkdir();
    	        // Files in libs that are not on the server are removed; the editor jars above are
    	        // synced without this setting.
    	        msync.setDeleteStale(true);
    			msync.syncDirectoryFrom(libsDir, new URL(mSyncServer+"/updates/libs/"));

    			// Erfolgreich - Time merken
    			long serverTime = msync.getRemoteTime();
    			// The time is stored only after the libs sync succeeded, so a failed update is
    			// retried as a first start.
    			if(serverTime>0)
    				writeLongFile(serverTime, lastSyncServerFile);
    		}
    		catch(IOException ioex) {
    			ioex.printStackTrace();
        		proxyConfigFile.delete();
    	        new OnlineErrorDialog(ioex);
    		}
        }
        
        // This is the final guard: whether it came from the bundle or from a sync, an editor jar
        // under 1000 bytes ends the launch.
        if(!layoutDesignerJar.isFile() || layoutDesignerJar.length()<1000) {
	        new IncompleteErrorDialog();// zumachen, weil kein Laden möglich
	        System.exit(1);
        }

        splashWindow.setProgress(48, "linking resources");
		URL[] classpath = buildClassPath(layoutDesignerJar, libDir);
		// The editor runs in its own loader, built from the jar and libs, rather than from the
		// launcher's class path.
		URLClassLoader layoutEditorLoader = URLClassLoader.newInstance(classpath);

        splashWindow.setProgress(50, "opening main window");
        splashWindow.dispose();

		Vector<String> largs = new Vector<String>();
        largs.add("--path");        largs.add(root.toString());
        if(debug)
        	largs.add("--debug");
        if(msync==null)
        	largs.add("--offline");
        // Pipe-delimited membership test: "test" is found as "|test|" and is not passed on, while
        // for example "acme" is not found and is passed as --exclusive acme.
        if(keyword!=null && "|photux|test|beta|".indexOf("|"+keyword+"|")<0) {
        	largs.add("--exclusive");
        	largs.add(keyword);
        }
        if(pc!=null) {
        	largs.add("--firewall");
        	largs.add(pc.toConfigString());
        }
        try {
			// getValue throws ArgumentException when an option is absent; catching it just leaves
			// that option out of the forwarded arguments.
			String value = args.getValue("--drop");
        	largs.add("--drop");
        	largs.add(value);
		} catch (ArgumentException e) {
			// ok
		}
        try {
			String value = args.getValue("--image");
        	largs.add("--image");
        	largs.add(value);
		} catch (ArgumentException e) {
			// ok
		}
        try {
			String value = args.getValue("--directory");
        	largs.add("--directory");
        	largs.add(value);
		} catch (ArgumentException e) {
			// ok
		}
        try {
			String value = args.getValue("--product");
        	largs.add("--product");
        	largs.add(value);
		} catch (ArgumentException e) {
			// ok
		}
        String[] nargs = largs.toArray(new String[0]);
        
        
        MainLauncher.runMain("com.renrolio.apps.LayoutEditor.LayoutEditor", nargs, layoutEditorLoader);
      }
    
    private static void printHelp() {
        System.out.println("PHOTUX to design Photobooks.");
        System.out.println("-h, --help       This helptext");
        System.out.println("-p, --path       Path to PHUTUX-Workdir");
        System.out.println("-d, --debug      Debugmode for system messages");
        System.out.println("-f, --firewall   Http-ProxyServer int the form host:port");
        System.out.println("    --drop       Dropped filing system components");
        System.out.println("    --image      Use image (or directory) containing image");
        System.out.println("    --directory  Use directory containing images");
        System.out.println("    --product    Create product with given product key (and fill)");
    }

    /**
     * Returns the default for a missing or whitespace-only value; any other value is returned
     * untrimmed, so callers trim it themselves.
     */
    private static String getPropertyOr(Properties startProp, String name, String defaultValue) {
    	String ret = startProp.getProperty(name);
    	if(ret==null || ret.trim().length()<=0)
    		ret = defaultValue;
		return ret;
    }

    /**
     * Returns only when the folder exists and can be written; every other outcome shows a dialog
     * and exits. After an exception, it also tries to remove the folder it may have created.
     */
    private static void ensureWorkDir(File root) {
        try {
            root.mkdir();
	        if(DirectoryChecker.canWriteTo(root))
	        	return;// ok
        } catch(Exception ex) {
        	root.delete();
	        ex.printStackTrace();
	        System.err.println("Unable to work in '"+root+"': "+ex);
	        new CreateWorkspaceErrorDialog(root, ex);
	        System.exit(1);// muss da sein    	
	    }
        System.err.println("Unable to work in '"+root+"'.");
        new CreateWorkspaceErrorDialog(root, null);
        System.exit(1);// muss da sein
    }

	/**
	 * Replaces the global "*" proxy: empty text clears it, and other text is parsed. A read or
	 * parse error is printed and leaves the previous setting unchanged.
	 */
	private void loadProxyConfig(File proxyConfigFile) {
		if(!proxyConfigFile.exists())
			return;
        try{
        	String configText = FileTools.readFileToString(proxyConfigFile).trim();
			if(configText.length()==0)
				ProxyConfig.setInstance("*", null);
			else	
				ProxyConfig.setInstance("*", new ProxyConfig(configText));
        } catch(Exception ex){
        	ex.printStackTrace();
        }
	}
	

	/**
	 * Puts the editor jar first and then adds only the .jar and .class files found directly in
	 * libDir. Entries whose URL can't be formed are skipped.
	 */
	private URL[] buildClassPath(File layoutDesignerJar, File libDir) {
	    Vector<URL> urls = new Vector<URL>(); 

		try {
			urls.add(layoutDesignerJar.toURL());
            System.err.println("adding "+layoutDesignerJar);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}        
		
		if(libDir.exists()) {
			File[] libFiles = libDir.listFiles();
			if(libFiles!=null)
				for(int k=0; k<libFiles.length; ++k) {
					File f = libFiles[k];
					String name = f.getName();
					if(!name.endsWith(".class") && !name.endsWith(".jar"))
						continue;
					try {
						urls.add(f.toURL());
						System.err.println("adding "+f);
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}
				}
		}
		
		return urls.toArray(new URL[0]);
	}


	/**
	 * Any read or parse failure returns 0; callers treat 0 and negative values alike as "never
	 * synced".
	 */
	private long readLongFile(File f) {
        try {
			return Long.parseLong(FileTools.readFileToString(f).trim());
		} catch (NumberFormatException e) {
			return 0;
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Writes the value as decimal text, replacing any earlier content; errors are ignored, so a
	 * failed write simply causes a fresh first-start sync next time.
	 */
	private void writeLongFile(long serverTime, File lastSyncServerFile) {
        FileOutputStream lastSyncServerStream = null;
        try {
        	lastSyncServerStream = new FileOutputStream(lastSyncServerFile);
        	lastSyncServerStream.write((""+serverTime).getBytes());
        }
        catch(IOException ex) {
        	;
        }
        finally {
        	if(lastSyncServerStream!=null) {
        		try {
					lastSyncServerStream.close();
				} catch (IOException e) {
					;
				}
        	}
        }
	}
	
	/**
	 * The resource name is resolved against this class, so a relative name like "img/x.png" is
	 * looked up beside the class in its package.
	 */
	private void copyResource(String res, File target) throws IOException {
		URL url = this.getClass().getResource(res);
		if(url==null)
			throw new IOException("Resource '"+res+"' not exists.");
		copyUrl(url, target);
	}
	
	/**
	 * Closes the stream even when the copy fails; the copy's own IOException still reaches the
	 * caller.
	 */
	private void copyUrl(URL url, File target) throws IOException {
		if(url==null)
			throw new NullPointerException();
		InputStream in = null;
		try {
			in = url.openStream();
			FileTools.copy(in, target);
		}
		finally {
			if(in!=null) {
				try {
					in.close();
				}catch(IOException ex) {}
			}
		}
	}

	/**
	 * Reads the whole resource into one string, or throws an IOException when the resource is
	 * missing.
	 */
	private String readResourceText(String res) throws IOException {
		URL url = this.getClass().getResource(res);
		if(url==null)
			throw new IOException("Resource '"+res+"' not exists.");
		InputStream in = null;
		try {
			in = url.openStream();
			return StreamUtils.readString(in);
		}
		finally {
			if(in!=null) {
				try {
					in.close();
				}catch(IOException ex) {}
			}
		}
	}
	
	/**
	 * Any failure is logged and turned into null, and callers fall back to the default image.
	 */
	private ImageIcon loadImageIcon(String imgres) {
		try {
			URL imageURL = Photux.class.getResource(imgres);
			return new ImageIcon(imageURL);
		} catch (Exception ex) {
			System.err.println("Startimage at resource '"+imgres+"' not found.");
		}
		return null;// darf nicht scheitern

	}
	
	/**
	 * Every Throwable from startup ends in the ErrorReporter instead of a bare stack trace;
	 * failure to set the look and feel is only printed.
	 */
	public static void main(String[] argv) throws Exception {
		try {
	    	System.out.println("PHOTUX Version 0.36 (13.02.2008)");
	    	
			try{
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		    } catch(Exception ex){
		    	ex.printStackTrace();
			}
	        
			new Photux(argv);
		}
		catch(Throwable ex) {
			ex.printStackTrace();
			new ErrorReporter("PHOTUX Version 0.36 (13.02.2008)", ex, "error-reports@support.example");
		}
	}   

    /**
     * Sets resetRequested on Ctrl+Shift+Space; the search sees the flag in isTarget, and the
     * constructor clears it after the search.
     */
    private class ResetHotkeyListener implements KeyListener {

		public void keyPressed(KeyEvent ke) {
			if(ke.getKeyCode()==' ' && ke.isShiftDown() && ke.isControlDown())
				resetRequested = true;
		}

		public void keyReleased(KeyEvent ke) {
		}

		public void keyTyped(KeyEvent ke) {
		}
    }
    
    private class SearchLocator extends DirectorySearch {
    	
        public SearchLocator(int ancestorLimit, int descentLimit) {
        	super(ancestorLimit, descentLimit);
        }

    	/**
    	 * Rejects folders under the trash folder, and throws when a reset has been requested,
    	 * which aborts the whole findDirectory call. Otherwise a folder matches only when
    	 * LayoutEditor.jar exists and vendors, layouts and resources are folders.
    	 */
    	public boolean isTarget(File f) throws IOException {
    		File trashFolder = SpecialFolders.getTrashDir();

    		if(trashFolder!=null && f.toString().startsWith(trashFolder.toString()))
    			return false;// nicht im Paperkorb nehmen

    		if(resetRequested)
    			throw new IOException("Cancel search.");
    		
    		if(!new File(f, "LayoutEditor.jar").exists())
    			return false;
    		if(!new File(f, "vendors").isDirectory())
    			return false;
    		if(!new File(f, "layouts").isDirectory())
    			return false;
    		if(!new File(f, "resources").isDirectory())
    			return false;
    		
    		return true;
    	}
    	
    	/**
    	 * Creates every marker that isTarget checks, plus libs; files or folders that already
    	 * exist are left as they are.
    	 */
    	public void createStructure(File root) throws IOException {
    		new File(root, "LayoutEditor.jar").createNewFile();
    		new File(root, "libs").mkdir();
    		new File(root, "vendors").mkdir();
    		new File(root, "layouts").mkdir();
    		new File(root, "resources").mkdir();
    	}
    }
}

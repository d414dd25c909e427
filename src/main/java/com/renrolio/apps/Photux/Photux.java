/*
 * Starts the desktop editor by preparing a workspace and then handing control to the editor's main
 * class, loaded through a fresh class loader. The constructor does the whole run in sequence: Java
 * version and single-instance checks, a workspace search through BaseDirectorySearch (with the
 * install dialog as a fallback), proxy setup, then a download pass against the first sync server
 * that answers. CancelKeyListener and BaseDirectorySearch share the cancelRequested flag, so a key
 * chord on the splash window aborts the search. Each step appends flag/value pairs to starterArgs,
 * which becomes the editor's argument list. The helper methods below copy resources and read or
 * write the sync timestamp.
 */
package com.renrolio.apps.Photux;

import com.renrolio.PrefixLogger;
import com.renrolio.apps.Photux.dialogs.AlreadyRunningDialog;
import com.renrolio.apps.Photux.dialogs.IncompleteErrorDialog;
import com.renrolio.apps.Photux.dialogs.InstallChoiceDialog;
import com.renrolio.apps.Photux.dialogs.JavaTooOldDialog;
import com.renrolio.apps.Photux.dialogs.OnlineErrorDialog;
import com.renrolio.apps.Photux.dialogs.WorkspaceErrorDialog;
import com.renrolio.phl.cli.args.ArgumentException;
import com.renrolio.phl.cli.options.OptionParser;
import com.renrolio.phl.codec.Base64Codec;
import com.renrolio.phl.config.PropertyFiles;
import com.renrolio.phl.file.DirectoryChecker;
import com.renrolio.phl.file.DirectoryFinder;
import com.renrolio.phl.file.FileUtils;
import com.renrolio.phl.file.LockFile;
import com.renrolio.phl.file.WildcardFileFilter;
import com.renrolio.phl.launcher.MainRunner;
import com.renrolio.phl.net.OnlineChecker;
import com.renrolio.proxy.ProxyConfig;
import com.renrolio.proxy.ProxyManager;
import com.renrolio.phl.sync.Synchronizer;
import com.renrolio.phl.system.ConsolePane;
import com.renrolio.phl.system.ErrorReporter;
import com.renrolio.phl.system.JavaVersion;
import com.renrolio.phl.system.OperatingSystem;
import com.renrolio.phl.system.UserDirectories;
import com.renrolio.phl.io.StreamUtils;
import com.renrolio.phl.dialog.ProgressSplash;
import com.renrolio.phl.ui.dialogs.defect.DefectInternetRetryDialog;
import com.renrolio.phl.ui.dialogs.diskfull.DiscFullDialog;
import com.renrolio.phr.log.MessageSink;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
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
	 * Basic-auth value, encoded once when the class loads and sent with every sync request as the
	 * Authorization header.
	 */
	private static final String authCredentials = Base64Codec.encode("SYNC_USER:SYNC_PASSWORD".getBytes());
	
	/**
	 * Tried in array order by the sync loop; the first server whose Synchronizer builds without an
	 * IOException serves every later download.
	 */
	private static final String[] syncServers = new String[] {
		"http://conf.sync-server.example",
		"http://conf1.sync-server.example",
		"http://conf2.sync-server.example", 	
	};

	/**
	 * Holds the last used workspace path under the key RootDirectory; it is read by the search and
	 * the install dialog, and written once a workspace is settled.
	 */
	private static final Preferences prefs = Preferences.userRoot().node("com/renrolio/apps/Photux");

	/**
	 * May be null; each copy into this directory checks for null first.
	 */
	private static final File exeInstallDir = UserDirectories.getStartMenuDir();
	
	private static final File desktopDir = UserDirectories.getDesktopDir();
	
	/**
	 * If acquire() fails, another instance is assumed to hold the lock and the constructor exits.
	 */
	private static final LockFile instanceLock = new LockFile("photux.lock", 3 * 60 * 1000);
	
	/**
	 * Wraps the platform default selector captured at class init, before the static block below
	 * replaces the global default with this manager. Proxies from the command line or proxy.config
	 * are added here.
	 */
	private static final ProxyManager proxySelector = new ProxyManager(ProxySelector.getDefault());
	
	/**
	 * Read at the end of startup so its text can be written to start.log.
	 */
	private static ConsolePane console = null;
	
	/**
	 * Creates the pane only on the first call, so later calls bring back the same window.
	 */
	public static void showConsole() {
		if (console == null) {
			console = new ConsolePane();
			console.setAutoScroll(true);
		}
		console.showInFrame();
	}
	
	static {
		// The static block runs after the field initializers, so proxySelector already wraps the
		// original default when it is installed as the global selector.
		System.setProperty("java.net.useSystemProxies", "true");
		ProxySelector.setDefault(proxySelector);
	}
	
	/**
	 * Ordered flag/value pairs for the editor's main method; order is kept when converted to an
	 * array at launch.
	 */
	private final Vector starterArgs = new Vector();
	private final MessageSink syncLog = new PrefixLogger(false);
	
    private ProgressSplash splashWindow = null;
	private CancelKeyListener cancelKeyListener = new CancelKeyListener();
	private boolean cancelRequested = false;

	/**
	 * Sets the cancel flag only on Ctrl+Shift+Space key presses; releases and typed keys are
	 * ignored.
	 */
	private class CancelKeyListener implements KeyListener {
		public void keyPressed(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.VK_SPACE) {
				if (event.isShiftDown() && event.isControlDown()) {
					cancelRequested = true;
				}
			}
		}

		public void keyReleased(KeyEvent event) {
		}

		public void keyTyped(KeyEvent event) {
		}
	}

	/**
	 * A directory counts as a workspace only if it holds the editor jar and the vendors, library,
	 * resources and work subdirectories.
	 */
	private class BaseDirectorySearch extends DirectoryFinder {
		public BaseDirectorySearch(int parents, int children) {
			super(parents, children);
		}

		@Override
		public boolean isMatch(File dir) throws IOException {
			// Anything under the trash path is rejected first, so a deleted workspace is never
			// picked up.
			File trashDir = UserDirectories.getTrashDir();
			if (trashDir != null) {
				if (dir.toString().startsWith(trashDir.toString())) return false;
			}
			// Checked for each visited directory; the thrown IOException unwinds the whole search
			// into the constructor's catch block.
			if (cancelRequested) throw new IOException("Cancel search.");
			if (!(new File(dir, "LayoutEditor.jar")).exists()) return false;
			if (!(new File(dir, "vendors")).isDirectory()) return false;
			if (!(new File(dir, "library")).isDirectory()) return false;
			if (!(new File(dir, "resources")).isDirectory()) return false;
			if (!(new File(dir, "work")).isDirectory()) return false;
			return true;
		}
		
		/**
		 * Creates exactly the entries isMatch requires, so the base matches afterwards.
		 * createNewFile leaves an existing jar alone, and mkdir does nothing for existing
		 * directories.
		 */
		public void createWorkspace(File base) throws IOException {
			(new File(base, "LayoutEditor.jar")).createNewFile();
			(new File(base, "vendors")).mkdir();
			(new File(base, "library")).mkdir();
			(new File(base, "resources")).mkdir();
			(new File(base, "work")).mkdir();
		}
	}
	
	/**
	 * Returns only after MainRunner.runMain; several failure or cancel paths end the process with
	 * System.exit instead.
	 */
	public Photux(String[] origArgs) throws Exception {
		if (JavaVersion.getVersion() < 1.5) {
			new JavaTooOldDialog(JavaVersion.getVersion() + "", "1.5");
			System.exit(1);
		}
		// The sync interval is in seconds; the large value keeps the preferences store from being
		// flushed on a timer.
		System.setProperty("java.util.prefs.syncInterval", "2000000");
        System.setProperty("swing.metalTheme", "steel");
        File rootDir = null;
 
		// The second argument lists the options that take a value; others such as -h and -d are
		// read as plain flags.
		OptionParser argv = new OptionParser(origArgs, "-p,--path,-f,--firewall,--drop,--image,--directory,--product");
		if (argv.hasOption("-h") || argv.hasOption("--help")) {
			printHelp();
			System.exit(0);
		}
		
		// Assigned before showConsole, so debug mode shows this pane instead of creating a second
		// one.
		console = new ConsolePane();
		
		boolean debugMode = (argv.hasOption("-d") || argv.hasOption("--debug"));
		if (debugMode) showConsole();
 
		System.out.println("PHOTUX STARTER Version 0.55 (22.04.2017)");
        starterArgs.add("--starter-version");
        starterArgs.add("0.55 (22.04.2017)");
 
		if (!instanceLock.acquire()) {
			System.out.println("Already running.");
			new AlreadyRunningDialog();
			System.exit(0);
		}
		
		// One finder serves every search step; each searchFrom call passes its own parent and
		// child depth.
		BaseDirectorySearch baseSearch = new BaseDirectorySearch(0, 1);
		baseSearch.setTimeout(20);

		// --path wins when both spellings are given. A null result just lets the later search
		// steps run.
		if (argv.hasOption("-p") || argv.hasOption("--path")) {
			String s = (argv.hasOption("--path") ? argv.getValue("--path") : argv.getValue("-p"));
			rootDir = baseSearch.searchFrom(new File(s), 0, 1);
		}

		// A malformed URI is only logged here; the raw value is still forwarded to the editor near
		// the end.
		if (argv.hasOption("-f") || argv.hasOption("--firewall")) {
			String s = (argv.hasOption("--firewall") ? argv.getValue("--firewall") : argv.getValue("-f"));
			try {
				proxySelector.addProxy(new URI(s));
				System.out.println("Using commandline Proxy: " + s);
			} catch (URISyntaxException es) {
				System.err.println("Bad Proxy url '" + s + "'... skipping");
			}
		}
		
		// startup.conf is read from next to this class; a missing resource throws, is caught, and
		// leaves the properties empty so the defaults apply.
		Properties startupConf = new Properties();
		try {
			String s = readResourceText("startup.conf");
			if (s!=null) {
				System.out.println("Startup Property: found");
				PropertyFiles.loadInto(s, startupConf);   
				for (Enumeration e = startupConf.propertyNames(); e.hasMoreElements(); ) {
					String key = (String)e.nextElement();
					String value = startupConf.getProperty(key);
					System.out.println("Startup Property " + key + "='" + value + "'");
				}
			}
		} catch (Exception e) {
			System.out.println("Startup Property: missing");
		}

		// A missing or blank keyword falls back to "photux". The keyword selects the splash image,
		// icon files and product jar; for example "beta" gives img/beta.png and
		// LayoutEditor-beta.jar.
		String keyword = getPropertyOrDefault(startupConf, "keyword", "photux").trim();
		// Null when unset; "Photux" is then the base name for the exe, jar and .desktop files.
		String drop = startupConf.getProperty("filename");
		
		String startimageFile = "img/" + keyword + ".png";
		ImageIcon startimageIcon = loadStartImage(startimageFile);

		// The fallback is tried only for a non-default keyword, since the default image has
		// already been attempted.
		if ((startimageIcon == null) && !"photux".equals(keyword)) {
			startimageFile = "img/photux.png";
			startimageIcon = loadStartImage(startimageFile);
		}
		
		splashWindow = new ProgressSplash(startimageIcon);
    	splashWindow.setMessageColor(Color.WHITE);
    	splashWindow.show();
    	// The listener is attached after the splash is shown, so the cancel chord works for the
    	// whole search.
    	splashWindow.addKeyListener(cancelKeyListener);

        // Search ladder: each step runs only while rootDir is still null. Order: current dir,
        // stored preference, user home, then wider searches (2 parents, 3 children) around the
        // current dir and the home dir.
        try {
        	splashWindow.updateProgress(1, "searching base directory");
        	// Thread.sleep is static; this pauses the calling thread for one second.
        	Thread.currentThread().sleep(1000);
        	
			splashWindow.updateProgress(5, "searching base directory near current dir");
       		File currentDir = new File(System.getProperty("user.dir"));
        	if (rootDir == null) rootDir = baseSearch.searchFrom(currentDir, 0, 1);
        	
			splashWindow.updateProgress(8, "searching base directory from prefs");
       		if (rootDir == null) {
       			String s = prefs.get("RootDirectory", null);
       			if (s != null) rootDir = baseSearch.searchFrom(new File(s), 0, 1);
       		}
        	
			splashWindow.updateProgress(10, "searching base directory near user home");
        	File userhome = new File(System.getProperty("user.home"));
        	if (rootDir == null) rootDir = baseSearch.searchFrom(userhome, 0, 1);

			splashWindow.updateProgress(15, "searching base directory wide around current dir");
        	if (rootDir == null) rootDir = baseSearch.searchFrom(currentDir, 2, 3);

			splashWindow.updateProgress(25, "searching base directory wide around user home");
        	if (rootDir == null) rootDir = baseSearch.searchFrom(userhome, 2, 3);
        } catch (IOException e) {
        	// search was cancelled or failed
        	e.printStackTrace();
        }
    	// The listener is removed before any dialog appears. A cancel throws away any directory
    	// found, and the flag is reset so a later search is not aborted.
    	splashWindow.removeKeyListener(cancelKeyListener);
    	if (cancelRequested) {
			rootDir = null;
        	cancelRequested = false;
    	}
        
        // IF nothing is found ASK for Install-Directory
        if (rootDir == null) {
        	splashWindow.hide();
        	
        	// LinkedHashSet keeps insertion order and drops duplicates. The dialog lists ./PHOTUX
        	// first (if writable), then the candidate dirs, then the stored path.
        	LinkedHashSet installDirSet = new LinkedHashSet();
        	// canWrite is false for a path that does not exist, so ./PHOTUX is offered only if it
        	// already exists and is writable.
        	File currentInstallDir = new File("PHOTUX").getCanonicalFile();
        	if (currentInstallDir.canWrite()) {
        		installDirSet.add(currentInstallDir);
        	}
        	
        	File[] homeDirArr = UserDirectories.getCandidateDirs();
        	for (int i=0; i<homeDirArr.length; i++) {
        		installDirSet.add(new File(homeDirArr[i], "PHOTUX"));
        	}
        	
			String s = prefs.get("RootDirectory", null);
			if (s != null) {
        		File prefRootDir = new File(s);
        		if (prefRootDir.canWrite()) {
        			installDirSet.add(prefRootDir);
        		}
			}
        	
			File[] installDirArr = (File[])installDirSet.toArray(new File[0]);
			// For example, with drop unset the bundled resources looked for are Photux.exe and
			// Photux.jar; with drop "Foo" they are Foo.exe and Foo.jar.
			String exeFilename = (drop == null ? "Photux" : drop) + ".exe";
			String jarFilename = (drop == null ? "Photux" : drop) + ".jar";
 			URL rootExe = getClass().getResource(exeFilename);
 			URL rootJar = getClass().getResource(jarFilename);
     		// Shortcut installation is offered only when the launcher for this platform is
     		// bundled: the exe on Windows, the jar on an XDG desktop.
     		boolean canInstall = (OperatingSystem.isXdgDesktop() && (rootJar != null)) || (OperatingSystem.isWindows() && (rootExe != null));

 			InstallChoiceDialog dialog = new InstallChoiceDialog(installDirArr, true, canInstall);
        	dialog.showWithBasedirTab();
        	// Cancel exits with status 0; confirming without a selection exits with status 1.
        	if (dialog.isCancelled()) System.exit(0);

        	File selectedDir = dialog.getSelectedDir();
        	if (selectedDir == null) System.exit(1);
	
			// Reuses an existing workspace found at or just below the chosen directory before
			// creating a new one.
			if (rootDir == null) rootDir = baseSearch.searchFrom(selectedDir, 0, 1);
			if (rootDir == null) {
				// Selecting /home/u gives /home/u/PHOTUX, while a directory already named PHOTUX
				// is used as is.
				File working = (selectedDir.getName().equals("PHOTUX") ? selectedDir : new File(selectedDir, "PHOTUX"));
 				// Exits the process if the directory cannot be created or written.
 				ensureWorkDir(working);
 				
        		rootDir = working;
        		
				try {
					// Requires that 10 * 1024 = 10240 can be allocated in the new workspace. If
					// not, the disk-full dialog is shown and the process exits; an I/O error shows
					// the workspace error dialog instead.
					if (!DirectoryChecker.canAllocate(working, 10 * 1024)) {
						new DiscFullDialog().show();
						System.exit(1);
					}
				} catch (IOException e) {
					new WorkspaceErrorDialog(working, e);
					System.exit(1);			
				}
				if (canInstall) {
	        		// Copies to the start menu only on Windows with a bundled exe and a known
	        		// directory. An existing file is never overwritten, and copy failures are only
	        		// logged.
	        		if (dialog.isStartMenuSelected() && OperatingSystem.isWindows() && (rootExe != null) && (exeInstallDir != null)) {
						System.out.println("Found self included EXE '" + rootExe + "' for usage as '" + exeFilename + "'.");
	        			File exeInstall = new File(exeInstallDir, exeFilename);
	        			try {
	        				if (!exeInstall.exists()) {
	        					System.out.println("Copy EXE to '" + exeInstall + "'.");
		        				copyUrlToFile(rootExe, exeInstall);
	        				} else {
	        					System.out.println("Copy EXE to '" + exeInstall + "' skipped, already existing.");
	        				}
	        			} catch (IOException ee) {
	        				System.out.println("Unable to copy EXE to '" + exeInstall + "': " + ee);
	        			}
	        		}
	        		// On Windows the exe is copied to the desktop; on an XDG desktop a .desktop
	        		// entry pointing at a workspace copy of the jar is written.
	        		if (dialog.isDesktopSelected()) {
						if (OperatingSystem.isWindows() && (rootExe != null) && (desktopDir != null)) {
							try {
			        			File exeInstall = new File(desktopDir, exeFilename);
			        			if (!exeInstall.exists()) {
			        				System.out.println("Copy EXE to '" + exeInstall + "'.");
			        				copyUrlToFile(rootExe, exeInstall);
			        			} else {
			        				System.out.println("Copy EXE to '" + exeInstall + "' skipped, already existing.");
			        			}
			        		} catch (IOException ee) {
			        			ee.printStackTrace();
			        		}
			        	}
	        			if (OperatingSystem.isXdgDesktop() && (rootJar != null) && (desktopDir != null)) {
			        		File dest = new File(desktopDir, (drop == null ? "Photux" : drop) + ".desktop");
			        		// The whole block is skipped when the entry already exists, so the
			        		// workspace jar is not refreshed on that path either.
			        		if (!dest.exists()) {
				        		try {
				        			// The jar is copied into the workspace so the entry's Exec
				        			// line points at a path that stays put.
				        			File jarDest = new File(working, jarFilename);
				        			if (!jarDest.exists()) {
				        				System.out.println("Copy JAR to '" + jarDest + "'.");
				        				copyUrlToFile(rootJar, jarDest);
				        			} else {
				        				System.out.println("Copy JAR to '" + jarDest + "' skipped, already existing.");
				        			}
				        			File iconDir = new File(working, "icons");

				        			// Points into the workspace icons directory, which is only
				        			// created and filled later in the constructor.
				        			File icon32 = new File(iconDir, keyword + "-32.png");
				        			// These keys go out twice: once in the main entry and once in
				        			// the PhotoBook action section.
				        			StringBuffer desktopData = new StringBuffer();
				        			desktopData.append("Name=").append((drop == null ? "Photux" : drop)).append("\n");
				        			desktopData.append("GenericName=Photoproduct Designer\n");
				        			desktopData.append("GenericName[de]=Fotoprodukt Designer\n");
				        			desktopData.append("Comment=Offline Photoproduct Editor and Layouting Application\n");
				        			desktopData.append("Comment[de]=Offline Fotoprodukt Editor und Layout Applikation\n");
				        			desktopData.append("TryExec=java\n");
				        			// %F passes the dropped or opened files to the editor through
				        			// --drop.
				        			desktopData.append("Exec=java -Xms256M -Xmx1024M -jar \"").append(jarDest).append("\" --drop %F\n");
				        			desktopData.append("Icon=").append(icon32).append("\n");
				        			desktopData.append("StartupNotify=true\n");
				        			desktopData.append("Terminal=false\n");

	
				        			// The main [Desktop Entry] group comes first, then a blank
				        			// line, then the action group whose name matches
				        			// Actions=PhotoBook.
				        			StringBuffer buffer = new StringBuffer();
				        			buffer.append("[Desktop Entry]\n");
				        			buffer.append("MimeType=image/jpeg;image/png;image/gif;image/*;text/plain\n");
				        			buffer.append("ServiceTypes=image/jpeg;image/png;image/gif;image/*;text/plain\n");
				        			buffer.append("Actions=PhotoBook\n");
				        			buffer.append("Categories=Photography;Graphics;2DGraphics;RasterGraphics;Java;\n");
				        			buffer.append("Type=Application\n");
				        			buffer.append(desktopData);
				        			buffer.append("\n");
				        			buffer.append("[Desktop Action PhotoBook]\n");
									buffer.append(desktopData);
				        			FileUtils.writeStringToFile(dest, buffer.toString());
				        		} catch (IOException ee) {
				        			ee.printStackTrace();
				        		}
			        		}
			        	}
	        		}
	        	}
			}
			
			// Saves the network choice from the same install dialog. Once saved, the later
			// exists() check loads it without asking again.
			File proxyConfigFile = new File(rootDir, "proxy.config");
			URI proxyChoice = dialog.getProxyUri();
			try {
				ProxyConfig config = new ProxyConfig(proxyConfigFile);
				config.setUri(proxyChoice);
				config.save();
			} catch (IOException e) {
				e.printStackTrace();
			}

        	splashWindow.show();
        }
        
        System.out.println("Starting at ROOT-Dir " + rootDir);
        
        // Runs for found and chosen workspaces alike; createWorkspace adds any missing entries
        // without touching existing ones.
        ensureWorkDir(rootDir);
       	baseSearch.createWorkspace(rootDir);
       	// Stored so the preference search step finds this workspace on the next start.
       	prefs.put("RootDirectory", rootDir.toString());

		File proxyConfigFile = new File(rootDir, "proxy.config");
		if (proxyConfigFile.exists()) {
			loadProxyConfig(proxyConfigFile);
		}
		
		// A separate check, not an else: it covers a workspace that has never had proxy.config,
		// including one whose file was deleted after a failed sync.
		if (!proxyConfigFile.exists()) {
			splashWindow.hide();

			// A null directory list means only the network tab is used here.
			InstallChoiceDialog dialog = new InstallChoiceDialog(null, true);
   			dialog.showNetworkTab();
			if (dialog.isCancelled()) System.exit(0);
			
			URI proxyChoice = dialog.getProxyUri();
			try {
				ProxyConfig config = new ProxyConfig(proxyConfigFile);
				config.setUri(proxyChoice);
				config.save();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			loadProxyConfig(proxyConfigFile);
			
        	splashWindow.show();
		}
        
        File vendorsDir = new File(rootDir, "vendors");
        File layoutsDir = new File(rootDir, "layouts");
        File resourcesDir = new File(rootDir, "resources");
        File imagesDir = new File(rootDir, "images");
        File iconsDir = new File(rootDir, "icons");
        File librariesDir = new File(rootDir, "libs");
        // Only icons and images are created here; the copies below fill icons.
        iconsDir.mkdir();
        imagesDir.mkdir();

        splashWindow.show(); // Bring to top!

		splashWindow.updateProgress(35, "preparing system");
        
		try {
			// Copies whichever splash image was loaded, the keyword one or the fallback; failures
			// are ignored.
			copyResource(startimageFile, new File(rootDir, "startimage.png"));
		} catch (Exception e) {}
		
		// Source and destination arrays are parallel by index, e.g. img/photux-16.png goes to
		// icons/photux-16.png. Each missing resource is skipped on its own.
		String[] iconSrcFiles = new String[] {
			"img/" + keyword +"-16.png",
			"img/" + keyword +"-24.png",
			"img/" + keyword +"-32.png",
			"img/" + keyword +"-48.png",	
		};
		String[] iconDstFiles = new String[] {
			keyword +"-16.png",
			keyword +"-24.png",
			keyword +"-32.png",
			keyword +"-48.png",	
		};
		for (int i=0; i<iconSrcFiles.length; i++) {
			File dst = new File(iconsDir, iconDstFiles[i]);
			try {
				copyResource(iconSrcFiles[i], dst);
			} catch (Exception e) {}
		}

		File currentLayoutEditor = new File(rootDir, "LayoutEditor.jar");
		try {
 			// createWorkspace may have left an empty placeholder, so anything under 1000 bytes is
 			// treated as missing and replaced by the bundled jar.
 			if (!currentLayoutEditor.exists() || (currentLayoutEditor.length() < 1000)) {
				copyResource("LayoutEditor.jar", currentLayoutEditor);
 			}
		} catch (Exception e) {}

		// update.dat holds the last successful sync time. A missing or unparsable file reads as 0,
		// which marks a first install.
		File timestampFile = new File(rootDir, "update.dat");
		long timestamp = readSyncTimestamp(timestampFile);

		// FIRST INSTALL ONLINE CHECK
		if (timestamp <= 0) {
			syncLog.writeInfo("FIRST INSTALL - CHECK ONLINE");
			
			splashWindow.updateProgress(40, "go online for packages");

			OnlineChecker checkOnline = new OnlineChecker();
			
			// Loops until the check succeeds or the user declines; declining throws, and main
			// reports the exception.
			while (!checkOnline.checkOnline()) {
				splashWindow.hide();
				DefectInternetRetryDialog askRetry = new DefectInternetRetryDialog();
				askRetry.show();
				if (!askRetry.isConfirmed()) {
					throw new IOException("Not online for first install.");
				}
				splashWindow.show();
			}
			
			syncLog.writeInfo("I AM ONLINE");
		}
        
       	// SYNCHRONIZE
        splashWindow.show();
        splashWindow.updateProgress(40, "online updating system");

        Synchronizer sync = null;
        IOException syncException = null;
        String syncServer = null;
        // Stops at the first server whose Synchronizer builds; on failure the exception is kept
        // and the next server is tried. sync is null after the loop only if every server failed.
        for (int syncNo=0; syncNo < syncServers.length; syncNo++) {
        	System.out.println("Try starting sync with " +  syncServers[syncNo] + "/.");
        	syncLog.writeInfo("SYNC " + syncServers[syncNo]);
        	try {
        		sync = new Synchronizer(new URL(syncServers[syncNo] + "/"), timestamp);
        		syncException = null;
        		syncServer = syncServers[syncNo];
    			System.out.println("Ok starting sync with " + syncServer + "/.");
             	starterArgs.add("--starter-sync-server");
             	starterArgs.add(syncServer);
        		break;
        	} catch (IOException e) {
        		syncException = e;
        		sync = null;
        		syncLog.writeError("ERROR ");
				e.printStackTrace();
        	}
        }
        // On a first install with no server, proxy.config is deleted so the next start asks for
        // network settings again. The launch continues offline.
        if ((sync == null) && (timestamp <= 0)) {
        	proxyConfigFile.delete();
        	syncLog.writeInfo("FIRST SYNC BAD");
        	System.err.println("Bad starting sync with servers. " + syncException);
        	if (syncException != null) new OnlineErrorDialog(syncException);
			starterArgs.add("--starter-sync-main");
			starterArgs.add("FIRST SYNC BAD");
        }

        syncLog.writeInfo("SYNC READY?");
        
        if (sync != null) {
        	// Headers, the auth value and the sync-list mode are set before any download call.
        	sync.addHeader("User-Agent", "photux 0.55 (22.04.2017) 1-0");
        	sync.addHeader("Authorization", "Basic " + authCredentials);
        	sync.setUseSynclist(true);
        	
        	syncLog.writeInfo("AUTH SYNC");
        	
        	boolean useDefault = (keyword == null);
        	if (!useDefault) {
	        	// The product jar is named after the keyword, e.g. keyword "beta" gives
	        	// LayoutEditor-beta.jar, fetched from the server's updates folder.
	        	String filename = "'LayoutEditor-" + keyword + ".jar' from '" + syncServer + "/updates/'";
	        	File productJar = new File(rootDir, "LayoutEditor-" + keyword + ".jar");
	        	
	        	System.out.println("Try loading " + filename);
	        	
	        	long validTimestamp = -1;
	        	
	        	// An existing product jar is force-updated if any other LayoutEditor-*.jar is
	        	// newer. The wildcard also matches the product jar itself, but its time equals
	        	// validTimestamp and so never counts as newer.
	        	if (productJar.exists()) {
		        	validTimestamp = productJar.lastModified();
		        	File[] files = rootDir.listFiles(new WildcardFileFilter("LayoutEditor-*.jar"));
		        	if (files != null) {
		        		for (int i=0; i<files.length; i++) {
		        			if (files[i].lastModified() > validTimestamp) {
		    		        	System.out.println("Found newer " + files[i].getName() + ", force update for " + productJar.getName() + ".");
			   		       	sync.addForcedFile(productJar);
			   		       	System.out.println("Add force update file ready.");
		    		        	break;
		        			}
		        		}
		        	}
	        	} else {
		        	// A missing product jar is forced and created empty so the sync has a target;
		        	// if nothing usable arrives, the size check below deletes it.
		        	System.out.println("Add force update " + productJar);
			       	sync.addForcedFile(productJar);
			       	System.out.println("Add force update ready.");
			       	try {
			       		productJar.createNewFile();
			       	} catch (IOException e) {
			       		e.printStackTrace();
			       	}
	        	}
				try {
					System.out.println("Loading " + filename);
					sync.syncFile(productJar, new URL(syncServer + "/updates/"));
					if (!productJar.isFile() || (productJar.length() == 0)) {
						System.out.println("No file " + productJar);
					} else {
						// Compares modification times before and after the sync. A jar that did
						// not exist before starts at -1, so any downloaded file reports "update".
						if (validTimestamp != productJar.lastModified()) {
							System.out.println("Updated " + productJar);
			             	starterArgs.add("--starter-sync-main");
			             	starterArgs.add("update");
						} else {
							System.out.println("Not updated " + productJar);
			             	starterArgs.add("--starter-sync-main");
			             	starterArgs.add("no update");
						}
					}
				} catch (IOException e) {
					String msg = "Unable loading " + filename;
					System.err.println(msg);
					e.printStackTrace();
	             	starterArgs.add("--starter-sync-main");
	             	starterArgs.add(msg + " " + e);
				}
	        	// A jar under 1000 bytes is treated as not obtained: it is deleted and the default
	        	// jar is synced instead. Otherwise it is copied over the main editor jar, which is
	        	// what the class loader uses.
	        	if (!productJar.isFile() || (productJar.length() < 1000)) {
	        		productJar.delete();
	                useDefault = true;
	        	} else {
	        		FileUtils.copyFile(productJar, currentLayoutEditor);
	        		System.out.println("Using vendor " + productJar.getName() + " as LayoutEditor.jar");
	                useDefault = false;
	        	}
        	}
        	
        	if (useDefault) {
	        	String filename = "'LayoutEditor.jar' from '" + syncServer + "/updates/'";

	        	System.out.println("Loading " + filename);

	        	try {
	        		long validTimestamp = currentLayoutEditor.lastModified();
		        	// createNewFile does nothing if the jar exists; it gives the sync a target
		        	// file when it does not.
		        	currentLayoutEditor.createNewFile();
	        		sync.syncFile(currentLayoutEditor, new URL(syncServer + "/updates/"));
	        		if (validTimestamp != currentLayoutEditor.lastModified()) {
		        		System.out.println("Updated " + currentLayoutEditor);
		             	starterArgs.add("--starter-sync-main");
		             	starterArgs.add("update");
	        		} else {
	        			System.out.println("Not updated " + currentLayoutEditor);
		             	starterArgs.add("--starter-sync-main");
		             	starterArgs.add("no update");
	        		}
	        	} catch (IOException e) {
	        		String msg = "Unable loading " + filename + ".";
	        		e.printStackTrace();
	             	starterArgs.add("--starter-sync-main");
	             	starterArgs.add(msg + " " + e);
	        	}
        	}
	        
			try {
				File libDir = new File(rootDir, "libs");
				libDir.mkdir();
				
				// Delete-missing is switched on just before the libs directory sync, after both
				// jar syncs.
				sync.setDeleteMissing(true);
				sync.syncDirectory(libDir, new URL(syncServer + "/updates/libs/"));
	            
	            // The timestamp is written only when positive. It becomes the Synchronizer base on
	            // the next start and ends first-install handling.
	            long syncTimestamp = sync.getLastModified();
	            if (syncTimestamp > 0) {
	            	writeSyncTimestamp(syncTimestamp, timestampFile);
	             	starterArgs.add("--starter-sync-libs");
	             	starterArgs.add("update");
	            } else {
	             	starterArgs.add("--starter-sync-libs");
	             	starterArgs.add("no update");
	            }
	        } catch (IOException e) {
	        	String msg = "Unable loading libs from '" + syncServer +"/updates/libs/'.";
	    		e.printStackTrace();

    			// Failure deletes proxy.config so the next start asks for network settings again.
    			proxyConfigFile.delete();
    			new OnlineErrorDialog(e);
		    	
             	starterArgs.add("--starter-sync-libs");
             	starterArgs.add(msg + " " + e);
	        }
        }

        // Final guard, whether online or offline: without a usable editor jar the error dialog is
        // shown and the process exits with status 1.
        if (!currentLayoutEditor.isFile() || (currentLayoutEditor.length() < 1000)) {
        	new IncompleteErrorDialog();
        	System.exit(1);
        }
        
		splashWindow.updateProgress(48, "linking resources");

        // The editor jar comes first in the URL list, followed by the .jar and .class files
        // directly inside libs.
        URL[] urls = collectClassUrls(currentLayoutEditor, new File(rootDir, "libs"));
        URLClassLoader loader = URLClassLoader.newInstance(urls);

        splashWindow.updateProgress(50, "opening main window");
        // The splash is disposed before control passes to the editor.
        splashWindow.dispose();
        
        starterArgs.add("--path");
        starterArgs.add(rootDir.toString());
 		if (debugMode) starterArgs.add("--debug");
        if (sync == null) starterArgs.add("--offline");
        // The keyword is forwarded as --exclusive unless it is exactly photux, test or beta. The
        // surrounding pipes force an exact match, e.g. "bet" becomes "|bet|", which is not found,
        // so it is forwarded.
        if ((keyword != null) && !("|photux|test|beta|".indexOf("|" + keyword + "|") >= 0)) {
        	starterArgs.add("--exclusive");
        	starterArgs.add(keyword);
        }
        // getValue throws ArgumentException when the option is absent, which serves as the
        // presence test for each forwarded option. Here --firewall is preferred over -f.
        try {
    		String uri = (argv.hasOption("--firewall") ? argv.getValue("--firewall") : argv.getValue("-f"));
 			starterArgs.add("--firewall");
 			starterArgs.add(uri);
        } catch (ArgumentException e) {}
        try {
    		String value = argv.getValue("--drop");
 			starterArgs.add("--drop");
 			starterArgs.add(value);
        } catch (ArgumentException e) {}
        try {
    		String value = argv.getValue("--image");
 			starterArgs.add("--image");
 			starterArgs.add(value);
        } catch (ArgumentException e) {}
        try {
    		String value = argv.getValue("--directory");
 			starterArgs.add("--directory");
 			starterArgs.add(value);
        } catch (ArgumentException e) {}
        try {
    		String value = argv.getValue("--product");
 			starterArgs.add("--product");
 			starterArgs.add(value);
        } catch (ArgumentException e) {}
        
        // Comma-joined class path URLs, passed only when at least one exists.
        StringBuffer param = new StringBuffer();
        for (int i=0; i<urls.length; i++) {
        	if (param.length() > 0) param.append(',');
        	param.append(urls[i].toString());
        }
        if (param.length() > 0) {
         	starterArgs.add("--starter-libs");
         	starterArgs.add(param.toString());
        }
        
        try {
	        File logFile = new File(rootDir, "start.log"); 
	       	// Captures the console text collected so far into start.log and passes its path on;
	       	// failures are ignored.
	       	FileUtils.writeStringToFile(logFile, console.getText());
	       	starterArgs.add("--starter-log");
	       	starterArgs.add(logFile + "");
        } catch (Exception e) {}
        
        // Loads the editor's main class through the new loader and calls it with the collected
        // arguments.
        MainRunner.runMain("com.renrolio.apps.LayoutEditor.LayoutEditor", (String[])starterArgs.toArray(new String[0]), loader);
	}
	
	private static void printHelp() {
		System.out.println("PHOTUX StartApp to design Photobooks.");
		System.out.println("0.55 (22.04.2017)");
		System.out.println("(C)2012 Example Vendor");
		System.out.println("-h, --help       This helptext");
		System.out.println("-p, --path       Path to PHOTUX-Workdir");
		System.out.println("-d, --debug      Debugmode for system messages");
		System.out.println("-f, --firewall   Http-ProxyServer int the form host:port");
		System.out.println("    --drop       Dropped filing system components");			
		System.out.println("    --image      Use image (or directory) containing image");			
		System.out.println("    --directory  Use directory containing images");			
		System.out.println("    --product    Create product with given product key (and fill)");			
	}

	/**
	 * A whitespace-only value counts as missing, but a non-blank value is returned untrimmed;
	 * callers trim where needed.
	 */
	private static String getPropertyOrDefault(Properties conf, String key, String def) {
		String s = conf.getProperty(key);
		return ((s != null) && (s.trim().length() > 0) ? s : def);
	}
	
	/**
	 * Returns only when the directory is writable; otherwise it shows the error dialog and exits
	 * with status 1. After an exception, delete only removes the directory if it is empty.
	 */
	private static void ensureWorkDir(File dir) {
		try {
			dir.mkdir();
			if (DirectoryChecker.isWritable(dir)) return;     				
		} catch (Exception e) {
			dir.delete();
			e.printStackTrace();
			System.err.println("Unable to work in '" + dir +"': " + e);
			new WorkspaceErrorDialog(dir, e); 
			System.exit(1);
		}
		System.err.println("Unable to work in '" + dir +"'.");
		new WorkspaceErrorDialog(dir, null); 
		System.exit(1);
	}
	
	/**
	 * Does nothing if the file is missing. A null URI adds no proxy; any error is only logged.
	 */
	private void loadProxyConfig(File proxyConfigFile) {
		if (!proxyConfigFile.exists()) return;
		try {
			ProxyConfig config = new ProxyConfig(proxyConfigFile);
			config.load();
			URI proxyChoice = config.getUri();
			if (proxyChoice == null) {
				System.out.println("No proxy.");
			} else {
				proxySelector.addProxy(proxyChoice);
				System.out.println("Using Proxy '" + proxyChoice + "'.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans libs without recursion and keeps only names ending in .class or .jar. Their order
	 * follows listFiles, which is not sorted.
	 */
	private URL[] collectClassUrls(File layoutEditorJar, File librariesDir) {
		Vector urlList = new Vector();
        try {
        	urlList.add(layoutEditorJar.toURL());
        	System.out.println("adding " + layoutEditorJar);
        } catch (MalformedURLException e) {
    		e.printStackTrace();
        }
        if (librariesDir.exists()) {
        	File[] files = librariesDir.listFiles();
        	if (files != null)
        		for (int i=0; i<files.length; i++) {
        			File file = files[i];
        			String name = file.getName();
        			if (name.endsWith(".class") || name.endsWith(".jar")) {
		        		try {
		        			urlList.add(file.toURL());
		        			System.err.println("adding " + file);
		        		} catch (MalformedURLException e) {
		        			e.printStackTrace();
		        		}
        			}
        		}
        }
        return (URL[])urlList.toArray(new URL[0]);
	}
	
	/**
	 * Any read or parse failure yields 0, the first-install marker checked in the constructor.
	 */
	private long readSyncTimestamp(File timestampFile) {
		try {
			String s = FileUtils.readFileToString(timestampFile);
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		} catch (IOException e) {
			return 0;
		}
	}
	
	/**
	 * Write failures are swallowed, so the next start sees the previous value or 0.
	 */
	private void writeSyncTimestamp(long timestamp, File timestampFile) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(timestampFile);
			fos.write(("" + timestamp).getBytes());
		} catch (IOException e) {
		} finally {
			if (fos != null) try {fos.close();} catch (IOException e) {}
		}
	}
	
	/**
	 * A name without a leading slash is resolved relative to this class's package.
	 */
	private void copyResource(String filename, File target) throws IOException {
		URL src = getClass().getResource(filename);
		if (src == null) {
			throw new IOException("Resource '" + filename + "' not exists.");
		}
		copyUrlToFile(src, target);
	}

	/**
	 * The stream is closed in finally even when the copy fails.
	 */
	private void copyUrlToFile(URL src, File target) throws IOException {
		if (src == null) throw new NullPointerException();
		InputStream in = null; 
		try {
			in = src.openStream();
			FileUtils.copyInputStreamToFile(in, target);
		} finally {
			if (in != null) try {in.close();} catch (IOException e) {} 
		}
	}
	
	private String readResourceText(String filename) throws IOException {
		URL src = getClass().getResource(filename);
		if (src == null) {
			throw new IOException("Resource '" + filename + "' not exists.");
		}
		InputStream in = null; 
		try {
			in = src.openStream();
			return StreamUtils.readString(in);
		} finally {
			if (in != null) try {in.close();} catch (IOException e) {} 
		}
	}

	/**
	 * A missing resource yields a null URL, which makes the ImageIcon constructor throw; that is
	 * caught and turned into a null return, which the splash setup allows.
	 */
	private ImageIcon loadStartImage(String filename) {
		try {
			URL resource = Photux.class.getResource(filename);
			return new ImageIcon(resource);
		} catch (Exception e) {
			System.err.println("Startimage at resource '" + filename + "' not found.");
			return null;
		}
	}

 	
	/**
	 * The system look and feel is set before any dialog appears. Any Throwable from the
	 * constructor, including a declined first-install retry, goes to the error reporter.
	 */
	public static void main(String[] args) throws Exception {
		try {
			System.out.println("PHOTUX Version 0.55 (22.04.2017)");
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			new Photux(args);
		} catch (Throwable e) {
			e.printStackTrace();
			new ErrorReporter("PHOTUX Version 0.55 (22.04.2017)", e, "error-reports@vendor.example");
		}
	}
	
}

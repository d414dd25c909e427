/*
 * Finds per-user folders, namely documents, desktop, trash and start menu, plus a list of writable
 * data roots. Each getter resolves its value once under the class lock and caches it, even when
 * the result is null. Most lookups build on the documents directory. That directory is home except
 * on Windows, where a DirectoryFinder subclass searches from home for a localized folder name.
 * Candidate roots are gathered in priority order through addIfWritable, which drops duplicates and
 * unwritable entries.
 */
package com.renrolio.phl.system;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import com.renrolio.phl.file.DirectoryFinder;

/**
 * Locates user specific directories such as documents, desktop, start menu and trash.
 * Each directory is looked up lazily on first request and cached.
 */
public class UserDirectories 
{
private 		static 	final 	String  		userDir                  				= 	System.getProperty("user.dir");
private 		static		final 	String  		userHome                 				= 	System.getProperty("user.home");
/**
 * Both are null when the matching system property is absent, so the path-building code checks
 * homeDir for null first.
 */
private 		static 	final 	File    		workingDir               				= 	userDir == null ? null : new File(userDir);
private 		static  	final 	File    		homeDir                 				= 	userHome == null ? null : new File(userHome);

/**
 * Separate resolved flags let a null result be cached; without them, a missing directory would be
 * searched for again on every call.
 */
private 		static  			boolean 		startMenuResolved						= 	false;
private 		static  			boolean 		desktopResolved   					= 	false;
private 		static  			boolean 		documentsResolved 					= 	false;
private 		static  			boolean 		trashResolved     					= 	false;

private 		static  			File    		startMenuDir      						= 	null;
private 		static  			File    		desktopDir        						= 	null;
private 		static  			File    		documentsDir      						= 	null;
private 		static  			File    		trashDir          						= 	null;

private 		static  			File[] 		recentDirs        						= 	null;
private 		static  			File[] 		candidateDirs     						= 	null;

	public static synchronized File getStartMenuDir()
	{
		// The flag is set before the lookup, so a lookup that throws is not attempted again.
		if (!startMenuResolved) {
			startMenuResolved=true;
			startMenuDir=findStartMenuDir();
		}
		return startMenuDir;
	}

	public static synchronized File getDesktopDir() {
		if (!desktopResolved) {
			desktopResolved    =   true;
			desktopDir         =   findDesktopDir();
		}
		return desktopDir;
	}

	public static synchronized File getDocumentsDir()
	{
		if (!documentsResolved) {
			documentsResolved = true;
			documentsDir = findDocumentsDir();
		}

		return documentsDir;
	}

	public static synchronized File getTrashDir()
	{
		if (!trashResolved) {
			trashResolved = true;
			trashDir = findTrashDir();
		}
		return trashDir;
	}

	/**
	 * Uses null as the not-yet-computed marker. The lookup always returns an array, possibly
	 * empty, so it runs only once.
	 */
	public static synchronized File[] getCandidateDirs()
	{
		if (candidateDirs == null) 
		{
			candidateDirs = findCandidateDirs();
		}
		return candidateDirs;
	}

	/**
	 * Returns true only when the file was actually added, and callers use this to decide whether a
	 * fallback search is needed. Duplicates are detected with File.equals.
	 */
	private static boolean addIfWritable(final Vector roots, final File file)
	{
		if (roots == null || file == null) {
			return false;
		}
		if (roots.contains(file))
		{
			return false;
		}
		if (!isWritableDir(file))
		{
			return false;
		}
		roots.add(file);
		return true;
	}

	/**
	 * On Windows any existing directory counts as writable and canWrite is not consulted. On other
	 * systems canWrite must also hold.
	 */
	private static boolean isWritableDir(final File file)
	{
		if (file == null || !file.isDirectory())
		{
			return false;
		}
		if (OperatingSystem.isWindows())
		{
			return true;
		}
		if (file.canWrite())
		{
			return true;
		}
		return false;
	}

	private static File[] findCandidateDirs()
	{
		// Create list of writable roots.
		Vector roots = new Vector();
		// The documents directory is added first, so it leads the returned array when writable.
		addIfWritable(roots, getDocumentsDir());
		if (OperatingSystem.isWindows()) 
		{
			addIfWritable(roots, homeDir);
			boolean foundSettings=false;
			if (homeDir != null)
			{
				// The non-short-circuit | makes sure both the German and the English names are
				// tried, so both are added when both exist. The slower finder search runs only if
				// neither name was added.
				foundSettings|=addIfWritable(roots, new File(homeDir,"Lokale Einstellungen"))|addIfWritable(roots, new File(homeDir,"Local Settings"));
				if (!foundSettings)
				{
					try {addIfWritable(roots, new LocalSettingsFinder().findDirectory(homeDir));} catch (IOException e) {}
				}
				boolean foundAppData=false;
				if (homeDir != null)
					foundAppData|=addIfWritable(roots, new File(homeDir,"Anwendungsdaten"))|addIfWritable(roots, new File(homeDir,"Application Data"));
				if (!foundAppData)
				{
					try {addIfWritable(roots, new AppDataFinder().findDirectory(homeDir));} catch (IOException e) {}
				}
			}
			addIfWritable(roots, new File("C:/Eigene Dateien"));
		}
		if (OperatingSystem.isMac()) 
		{
			if (homeDir!=null)
			{
				File library=new File(homeDir, "Library");
				// Application Support is tried only when Library itself was accepted.
				if (addIfWritable(roots, library))
				{
					addIfWritable(roots, new File(library,"Application Support"));
				}
			}
		}
		if (OperatingSystem.isUnix()) 
		{
			if (homeDir!=null)
			{
				// On Unix the documents directory is home itself, so these add its Documents or
				// Dokumente subfolders.
				addIfWritable(roots, new File(homeDir,"Documents"));
				addIfWritable(roots, new File(homeDir,"Dokumente"));
			}
		}
		
		return (File[])roots.toArray(new File[0]);
	}
	
	private static File findStartMenuDir()
	{
		// The start menu is searched for only on Windows; every other system gets null.
		if (OperatingSystem.isWindows()) 
		{
			try 
			{
				return (new StartMenuFinder().findDirectory(homeDir));
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * On Mac and Unix the desktop is first looked for under the documents directory, which there
	 * is home. If none of those folders is writable, or on any other system, the DesktopFinder
	 * search from home is the fallback.
	 */
	private static File findDesktopDir()
	{
		File documentsDir = getDocumentsDir();
		if (OperatingSystem.isMac()) 
		{
			if (documentsDir!=null)
			{
				File ret = new File(documentsDir, "Desktop");
				if (isWritableDir(ret)) return ret;
			}
		}
		if (OperatingSystem.isUnix()) 
		{
			if (documentsDir!=null)
			{
				File ret=new File(documentsDir, "Desktop");
				if (isWritableDir(ret)) return ret;
				ret=new File(documentsDir, ".gnome-desktop");
				if (isWritableDir(ret)) return ret;
			}
		}
		try 
		{
			return (new DesktopFinder().findDirectory(homeDir));
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	private static File findDocumentsDir()
	{
		// On Windows the finder's result is used when it finds one. Otherwise, and on every other
		// system, home is returned, which may be null.
		if (OperatingSystem.isWindows())
		{
			try {
				File myDoc=(new MyDocumentsFinder().findDirectory(homeDir));
				if (myDoc!=null) return myDoc;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return homeDir;
	}

	// Find trash/recycle bin
	private static File findTrashDir()
	{
		File documentsDir = getDocumentsDir();
		if (OperatingSystem.isWindows()) 
		{
			// Fixed locations are tried in order and the first writable one wins. If none is
			// writable, Windows gets null without trying the Mac or Unix paths.
			File p1=new File("C:/$Recycle.Bin");
			if (isWritableDir(p1)) return p1;
			File p2=new File("C:/$RECYCLE.BIN");
			if (isWritableDir(p2)) return p2;
			File p3=new File("C:/RECYCLER");
			if (isWritableDir(p3)) return p3;
			File p4=new File("D:/RECYCLER");
			if (isWritableDir(p4)) return p4;
			return null;
		}
		if (OperatingSystem.isMac()) 
		{
			if (documentsDir!=null)
			{
				File ret=new File(documentsDir, ".Trash");
				if (isWritableDir(ret)) return ret;
			}
		}
		if (OperatingSystem.isUnix()) 
		{
			if (documentsDir!=null)
			{
				// Unix tries .Trash under home first, then .local/share/Trash.
				File ret=new File(documentsDir, ".Trash");
				if (isWritableDir(ret)) return ret;
				ret=new File(documentsDir, ".local/share/Trash");
				if (isWritableDir(ret)) return ret;
			}
		}
		return null;
	}

	/**
	 * Finds the "My Documents" directory
	 */
	private static class MyDocumentsFinder extends DirectoryFinder
	{
		public MyDocumentsFinder()
		{
			super(2,3);
			this.setTimeout(10);
		}

		/**
		 * Matches a directory named Eigene Dateien or My Documents, ignoring case.
		 */
		public boolean isMatch(final File candidate)
		throws IOException
		{
			if (candidate == null) return false;
			String candidateName = candidate.getName();
			if (candidateName.equalsIgnoreCase ("eigene dateien"))
			{
				return true;
			}
			if (candidateName.equalsIgnoreCase ("my documents")) 
			{
				return true;
			}
			return false;
		}
	}
	/**
	 * Finder for the application data folder that matches its German or English name regardless of
	 * case.
	 */
	private static class AppDataFinder extends DirectoryFinder
	{
		public AppDataFinder()
		{
			super(2,3);
			this.setTimeout(10);
		}

		public boolean isMatch(final File candidate)
		throws IOException
		{
			if (candidate == null) return false;
			String candidateName = candidate.getName();
			if ("anwendungsdaten".equalsIgnoreCase(candidateName)) return true;
			if ("application data".equalsIgnoreCase(candidateName)) return true;
			return false;
		}
	}
	/**
	 * Works like AppDataFinder, but for the local settings folder.
	 */
	private static class LocalSettingsFinder extends DirectoryFinder
	{
		public LocalSettingsFinder()
		{
			super(2,3);
			this.setTimeout(10);
		}

		public boolean isMatch(final File candidate)
		throws IOException
		{
			if (candidate == null) return false;
			String candidateName = candidate.getName();
			if ("lokale einstellungen".equalsIgnoreCase(candidateName)) return true;
			if ("local settings".equalsIgnoreCase(candidateName)) return true;
			return false;
		}
	}
	/**
	 * Finds the programs folder of the Start Menu
	 */
	private static class StartMenuFinder extends DirectoryFinder
	{
		public StartMenuFinder()
		{
			super(2,3);
			this.setTimeout(10);
		}

		/**
		 * Matches the programs folder by checking its name together with its parent's name, in
		 * German or English. A programs folder outside a start menu is therefore not taken.
		 */
		public boolean isMatch(final File candidate)
		throws IOException
		{
			if (candidate == null) return false;
			File parent = candidate.getParentFile();
			if (parent == null) return false;
			String parentName = parent.getName();
			String candidateName = candidate.getName();
			if ("startmen\u00fc".equalsIgnoreCase(parentName) && "programme".equalsIgnoreCase(candidateName)) return true;
			if ("start menu".equalsIgnoreCase(parentName) && "programs".equalsIgnoreCase(candidateName)) return true;
			return false;
		}
	}

	private static class DesktopFinder extends DirectoryFinder
	{
		public DesktopFinder()
		{
			super(2,3);
			this.setTimeout(10);
		}

		public boolean isMatch(final File candidate)
		throws IOException
		{
			// Matches any directory named desktop, regardless of case.
			if (candidate == null) return false;
			String candidateName = candidate.getName();
			if (candidateName.equalsIgnoreCase("desktop"))
			{
				return true;
			}
			return false;
		}
	}
}

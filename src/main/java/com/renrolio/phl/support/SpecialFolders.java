/*
 * Locates per-user folders (documents, desktop, start menu, trash, application data) by platform;
 * each is computed on first request under the class lock and then cached, a null result included.
 * Documents is the anchor: on Windows a DirectorySearch can find it under user.home, otherwise it
 * is user.home itself, and the desktop, trash and app-data lookups build on it. A candidate passes
 * only if it is a directory, and off Windows also writable. The DirectorySearch subclasses match
 * English and German folder names when fixed paths fail, and their IOExceptions become null or a
 * skipped entry.
 */
package com.renrolio.phl.support;

import com.renrolio.phl.file.DirectorySearch;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Manages the special directories for the current operating system and runtime
 * environment (languages), such as the windows 'Start Menu' and other folders.
 */
public class SpecialFolders {
    private final static String userDir = System.getProperty("user.dir");
    private final static String userHome = System.getProperty("user.home");

    /**
     * Null when the property is unset; callers check for that before building child paths.
     */
    private final static File userDirFile = userDir == null ? null : new File(userDir);
    private final static File userHomeFile = userHome == null ? null : new File(userHome);

    /**
     * Separate flags let a null result stay cached, so a failed search is not repeated on each
     * call.
     */
    private static boolean startMenuComputed = false;
    private static boolean desktopComputed = false;
    private static boolean documentsComputed = false;
    private static boolean trashComputed = false;
    
    private static File startMenuDir = null;
    private static File desktopDir = null;
    private static File documentsDir = null;
    private static File trashDir = null;
    
    private static File[] spareDirs = null;
    private static File[] appDataDirs = null;  // duplicates removed
    
    public synchronized static File getStartMenuDir(){
        if (!startMenuComputed){
            // The flag is set before the search, so even if the search throws, later calls return
            // the cached null.
            startMenuComputed = true;
            startMenuDir = findStartMenu();
        }
        return startMenuDir;
    }
    
    public synchronized static File getDesktopDir(){
        if (!desktopComputed){
        	desktopComputed = true;
        	// findDesktop calls getDocumentsDir while this lock is held, which works because Java
        	// monitors are reentrant.
        	desktopDir = findDesktop();
        }
        return desktopDir;
    }
    
    public synchronized static File getDocumentsDir(){
        if (!documentsComputed){
        	documentsComputed = true;
        	documentsDir = findDocuments();
        }
        return documentsDir;
    }
    
    public synchronized static File getTrashDir(){
        if (!trashComputed){
        	trashComputed = true;
        	trashDir = findTrash();
        }
        return trashDir;
    }

    /**
     * A null check suffices here because collectAppDataDirs always returns an array, possibly
     * empty.
     */
    public synchronized static File[] getAppDataDirs(){
        if (appDataDirs == null){
            appDataDirs = collectAppDataDirs();
        }
        return appDataDirs;
    }
  
    // ========================================================================
    
    private static boolean addDirIfUsable(Vector list, File dir){
        if (list == null) return false;
        if (dir == null) return false;
        
        // do not add any duplicates
        if (list.contains(dir)) return false;
        
        if (!isUsableDir(dir)) return false;
        
        // Returning true only when the entry is added lets collectAppDataDirs decide whether to
        // run a fallback search.
        list.add(dir);
        return true;
    }

    private static boolean isUsableDir(File dir){
        if (dir == null) return false;
        if (!dir.isDirectory()) return false;
        if (OperatingSystem.isWindows()){
            // write access is not checked on Windows
            return true;
        }
        if (!dir.canWrite()) return false;
        return true;
    }
    
    private static File[] collectAppDataDirs(){
    	Vector list = new Vector();
   
    	// Documents is added first, so it leads the returned array; addition order is the order
    	// callers see.
    	addDirIfUsable(list, getDocumentsDir());
   
    	if (OperatingSystem.isWindows()){
    		addDirIfUsable(list, userHomeFile);

    		// ok records whether either fixed-name folder was added; only if neither was does the
    		// slower search run.
    		boolean ok = false;

    		if (userHomeFile != null){
                // The |= operator tries both names even when the first one succeeds.
                ok |= addDirIfUsable(list, new File(userHomeFile, "Lokale Einstellungen")); 
                ok |= addDirIfUsable(list, new File(userHomeFile, "Local Settings"));
                if (!ok){
                	try{
                		// A search error or a null result just leaves the folder out.
                		addDirIfUsable(list, new LocalSettingsFinder().findDirectory(userHomeFile));
                	} catch (IOException ioe){
                	}
                }
    		}

            // Reset so the second group of names decides its own fallback.
            ok = false;
    		
    		if (userHomeFile != null){
    			ok |= addDirIfUsable(list, new File(userHomeFile, "Anwendungsdaten"));
    			ok |= addDirIfUsable(list, new File(userHomeFile, "Application Data"));
                if (!ok){
                	try{
                		addDirIfUsable(list, new AppDataFinder().findDirectory(userHomeFile));
                	} catch (IOException ioe){
                	}
                }
    		}
    		addDirIfUsable(list, new File("C:/Eigene Dateien"));
    	}
    	
    	if (OperatingSystem.isMac()){
    		if (userHomeFile != null){
    			File library = new File(userHomeFile, "Library");
    			// Application Support is only tried when Library itself was newly added.
    			if (addDirIfUsable(list, library)){
    				addDirIfUsable(list, new File(library, "Application Support"));
    			}
    		}
    	}
    	
    	if (OperatingSystem.isUnixLike()){
    		if (userHomeFile != null){
    			// Off Windows the documents folder is user.home, so these subfolders become
    			// separate entries after it.
    			addDirIfUsable(list, new File(userHomeFile, "Documents"));
    			addDirIfUsable(list, new File(userHomeFile, "Dokumente"));
    		}
    	}
    	
    	return (File[])list.toArray(new File[0]);
    }
  
    // ========================================================================
    
    private static File findStartMenu(){
        if (OperatingSystem.isWindows()){
            try{
                return new StartMenuFinder().findDirectory(userHomeFile);
            } catch (IOException ioe){
                ioe.printStackTrace();
                return null;
            }
        }
        
        return null;
    }
    
    private static File findDesktop(){
        
        // Off Windows this is user.home unless the documents search found another folder, so
        // "Desktop" below resolves to user.home/Desktop.
        File documentsDir = getDocumentsDir();
        
        if (OperatingSystem.isMac() && documentsDir != null){
            File desktop = new File(documentsDir, "Desktop");
            if (isUsableDir(desktop)) return desktop;
        }
        
        if (OperatingSystem.isUnixLike() && documentsDir != null){
            File desktop = new File(documentsDir, "Desktop");
            if (isUsableDir(desktop)) return desktop;
            File gnomeDesktop = new File(documentsDir, ".gnome-desktop");
            if (isUsableDir(gnomeDesktop)) return gnomeDesktop;
        }
    
        // Reached on Windows and whenever the fixed names fail; the search is given user.home and
        // accepts folders named desktop.
        try{
            return new DesktopFinder().findDirectory(userHomeFile);
        } catch (IOException ioe){
            ioe.printStackTrace();
            return null;
        }
    }
    
    private static File findDocuments(){
        if (OperatingSystem.isWindows()){
            try{
                File dir = new DocumentsFinder().findDirectory(userHomeFile);
                // A null search result or an IOException falls through to the home directory.
                if (dir != null) return dir;
            } catch (IOException ioe){
                ioe.printStackTrace();
            }
        }
        return userHomeFile;
    }
    
    private static File findTrash(){
    	File documentsDir = getDocumentsDir();
    	
    	if (OperatingSystem.isWindows()){
    		// Windows uses only this fixed path and returns null otherwise, without trying the
    		// Unix names below.
    		File recycleBin = new File("C:/$Recycle.Bin");
    		if (isUsableDir(recycleBin)) return recycleBin;
    		return null;
    	}
    	
	    if (OperatingSystem.isMac() && documentsDir != null){
	        File trash = new File(documentsDir, ".Trash");
	        if (isUsableDir(trash)) return trash;
	    }
	        	
		if (OperatingSystem.isUnixLike() && documentsDir != null){
		    File trash = new File(documentsDir, ".Trash");
		    if (isUsableDir(trash)) return trash;
		    // Resolved under the documents folder, which off Windows is user.home.
		    File sharedTrash = new File(documentsDir, ".local/share/Trash");
		    if (isUsableDir(sharedTrash)) return sharedTrash;
		}
		
		return null;
	}
    
    // ========================================================================
    
    private static class DocumentsFinder extends DirectorySearch{
        
        public DocumentsFinder(){
        	// All five finders pass the same constructor arguments and a 10-second timeout
        	// setting, and differ only in isTarget.
        	super(2, 3);
            setTimeoutSeconds(10);
        }
        
        public boolean isTarget(File dir) throws IOException{
            if (dir == null) return false;
            String name = dir.getName();
            
            // German and English names are both accepted, in any letter case.
            if (name.equalsIgnoreCase("eigene dateien")){
                return true;
            }
            
            if (name.equalsIgnoreCase("my documents")){
                return true;
            }

            return false;
        }
    }
    
    private static class AppDataFinder extends DirectorySearch{
        
        public AppDataFinder(){
        	super(2, 3);
            setTimeoutSeconds(10);
        }
        
        public boolean isTarget(File dir) throws IOException{
            if (dir == null) return false;
            String name = dir.getName();
            
            if ("anwendungsdaten".equalsIgnoreCase(name)){
                return true;
            }
            
            if ("application data".equalsIgnoreCase(name)){
                return true;
            }
            
            return false;
        }
    }
    
    private static class LocalSettingsFinder extends DirectorySearch{
        
        public LocalSettingsFinder(){
        	super(2, 3);
            setTimeoutSeconds(10);
        }
        
        public boolean isTarget(File dir) throws IOException{
            if (dir == null) return false;
            String name = dir.getName();
            
            if ("lokale einstellungen".equalsIgnoreCase(name)){
                return true;
            }
            
            if ("local settings".equalsIgnoreCase(name)){
                return true;
            }
            
            return false;
        }
    }
    
    private static class StartMenuFinder extends DirectorySearch{
        
        public StartMenuFinder(){
        	super(2, 3);
            setTimeoutSeconds(10);
        }
        
        public boolean isTarget(File dir) throws IOException{
            if (dir == null) return false;
            // A root directory has no parent and is rejected.
            File parent = dir.getParentFile();
            if (parent == null) return false;
            
            String parentName = parent.getName();   // "Start Menu"

            String name = dir.getName();            // "Programs"
            
            // Both the parent's and the folder's names must match, e.g. "Startmenü/Programme" or
            // "Start Menu/Programs".
            if ("startmen\u00fc".equalsIgnoreCase(parentName) && "programme".equalsIgnoreCase(name)){
                return true;
            }
            
            if ("start menu".equalsIgnoreCase(parentName) && "programs".equalsIgnoreCase(name)){
                return true;
            }
            
            return false;
        }
    }

    private static class DesktopFinder extends DirectorySearch{
        
        public DesktopFinder(){
        	super(2, 3);
            setTimeoutSeconds(10);
        }
        
        public boolean isTarget(File dir) throws IOException{
            if (dir == null) return false;
            
            // Only the folder's own name is compared, in any letter case.
            if (dir.getName().equalsIgnoreCase("desktop")){
                return true;
            }
            
            return false;
        }
    }

}

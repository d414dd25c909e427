package com.renrolio.phl.file;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

/**
 * <p>This is an abstract class.
 *
 * <p>Usage:
 * <ol>
 * <li>Create a derived class of DirectorySearch
 * <li>Implement abstract method <code>isTarget</code> that returns true if a particular directory is the target
 * <li>Call <code>findDirectory</code> to search for the target.
 * </ol>
 */
public abstract class DirectorySearch {

	/**
	 * These defaults apply only until the constructor overwrites them. The timeout stays at 60
	 * seconds unless setTimeoutSeconds is called.
	 */
	private int ancestorLimit= 3;
	private int descentLimit= 5;
	private int timeoutSeconds= 60;

	private long searchStartTime= -1;
	private long lastProgressTime= -1;

	/**
	 * This set is never cleared, so a second search on the same instance skips directories fully
	 * searched by an earlier one.
	 */
	private HashSet visitedDirs= new HashSet();

	//--- Ctors ------------------------------------------------------------------------------------

	public DirectorySearch(int ancestorLimit, int descentLimit) {
		this.ancestorLimit= ancestorLimit;
		this.descentLimit= descentLimit;
	} // Ctor

	//--- Public -----------------------------------------------------------------------------------

	/**
	 * Setzt die maximale Laufzeit für die Suche auf die angegebene Anzahl von Sekunden.
	 */
	public void setTimeoutSeconds(int timeoutSeconds) {
		this.timeoutSeconds= timeoutSeconds;
	} // setTimeoutSeconds

	/**
	 * Sucht, ausgehend von einem Verzeichnis, nach einem Zielverzeichnis.
	 * @return Das gefundene Zielverzeichnis oder null, wenn nichts gefunden wurde.
	 */
	public File findDirectory(File startDirectory)
		throws IOException {

		return search(startDirectory, ancestorLimit, descentLimit);

	} // findDirectory

	/**
	 * Sucht, ausgehend von einem Verzeichnis, nach einem Zielverzeichnis.
	 * @return Das gefundene Zielverzeichnis oder null, wenn nichts gefunden wurde.
	 */
	public File findDirectory(File startDirectory, int levelsUp, int levelsDown)
		throws IOException {

		return search(startDirectory, levelsUp, levelsDown);

	} // findDirectory

	/**
	 * Prüft, ob das angegebene Verzeichnis das Zielverzeichnis ist. Ein Verzeichnis gilt als gefunden, wenn
	 * diese Methode true zurückgibt.
	 */
	public abstract boolean isTarget(File directory)
		throws IOException;

	//--- private ----------------------------------------------------------------------------------

	private File search(File startDirectory, int ancestors, int descendants)
		throws IOException {

		// The timeout is measured from the start of each findDirectory call.
		this.searchStartTime= System.currentTimeMillis();

		// A null or non-directory start returns null without calling isTarget.
		if (startDirectory == null || ! startDirectory.isDirectory()) {
			return null;
		}

		// Ist das Startverzeichnis das Zielverzeichnis:
		if (isTarget(startDirectory)) {
			return startDirectory;
		}

		File result= null;

		// Durchsuche eigene Unterverzeichnisse:
		result= searchChildren(ancestors, startDirectory, descendants);
		if (result != null) {
			return result;
		}

		// Marks the start as done even if searchChildren left early, so the upward pass never
		// descends into it again.
		visitedDirs.add(startDirectory);

		// Durchsuche Vorfahrensverzeichnisse:
		File dir= startDirectory;
		while (true) {
			dir= dir.getParentFile();
			if (dir == null) {
				break;
			}
			if (ancestors <= 0) {
				break;
			}
			// Each level up grants one more level down, keeping the reach below the start
			// constant. With 3 up and 5 down, the parent is searched 6 deep and the grandparent 7
			// deep.
			ancestors--;
			descendants++;
			result= searchChildren(ancestors, dir, descendants);
			if (result != null) {
				return result;
			}
			// The timeout is checked only after each whole ancestor level has been searched.
			if (isTimedOut()) {
				return null;
			}
		}

		return null;

	} // search

	/**
	 * Durchsucht die Unterverzeichnisse des angegebenen Verzeichnisses, indem sie jedes Unterverzeichnis
 	 * prüft (mit Hilfe der abstrakten Methode isTarget()) oder sich rekursiv aufruft.
 	 * Bereits im Verlauf dieser Suche durchsuchte Verzeichnisse werden dabei ignoriert.
 	 * @param ancestors: Anzahl der noch verbleibenden Ebenen nach oben
 	 * @param directory: Das zu durchsuchende Verzeichnis
 	 * @param descendantGenerations: Anzahl noch verbleibender nach unten durchsuchter Verzeichnishierarchiegenerationen
	 */
	private File searchChildren(int ancestors, File directory, int descendantGenerations)
		throws IOException {

		// With 0 remaining, the direct children are still tested by isTarget, but none of them is
		// entered.
		if (descendantGenerations < 0) {
			return null;
		}

		if (visitedDirs.contains(directory)) {
			// Verzeichnis wurde während der Suche bereits besucht
			return null;
		}

		reportDirectory(directory, ancestors, descendantGenerations);

		File[] children= directory.listFiles();
		if (children == null) {
			return null;
		}

		// Dateien ausblenden und die direkten Unterverzeichnisse auf das Ziel prüfen:
		for (int i = 0; i < children.length; i++) {
			File child= children[i];
			if (! child.isDirectory()) {
				children[i]= null;
				continue;
			}
			if (isTarget(child)) {
				return child;
			}
		}

		// Durchsuche Unterverzeichnisse:
		for (int i = 0; i < children.length; i++) {
			File dir= children[i];
			if (dir == null) {
				continue;
			}
			if (isTimedOut()) {
				return null;
			}
			File result= searchChildren(ancestors, dir, descendantGenerations-1);
			if (result != null) {
				return result;
			}
		}

		// Only reached when the subtree was searched completely. An early return or timeout leaves
		// the directory unmarked.
		visitedDirs.add(directory);

		return null;

	} // searchChildren

	private boolean isTimedOut() {
		long now= System.currentTimeMillis();
		long elapsed= now - searchStartTime;
		// This is an int product, so timeouts above 2147483 seconds overflow. Being exactly at the
		// limit does not count as timed out.
		if (timeoutSeconds*1000 < elapsed) {
			return true;
		}
		return false;
	}

	//--- Internal ---------------------------------------------------------------------------------

	private void reportDirectory(File directory, int ancestors, int descendants) {

		// Höchstens einmal pro Sekunde melden:
		long now= System.currentTimeMillis();
		long diff= now - lastProgressTime;
		// lastProgressTime starts at -1, so the first directory is always reported.
		if (diff < 1000) {
			return;
		}
		lastProgressTime= now;

		onDirectoryVisited(directory, ancestors, descendants);

	} // reportDirectory

	/**
	 * Optional hook. It is called at most once per second, so it sees only a sample of the visited
	 * directories.
	 */
	protected void onDirectoryVisited(File directory, int ancestors, int descendants) {
		// Implemented in subclass
	} // onDirectoryVisited

}

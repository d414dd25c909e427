package com.renrolio.phl.sync;

/**
 * Synchronize a local directory with a remote directory available via a
 * web server. Remote listings come from server-side
 * <i>synclist.txt</i> files.
 *
 * <p>Synclists contain names (relative to the remote directory) of files
 * to synchronize. Listed names that are missing locally are downloaded,
 * creating subdirectories as necessary.
 *
 * <p>Files present in the local directory are checked against the server
 * whether or not they are listed in that directory's synclist.
 *
 * <p>By default, local files that are missing from the remote hierarchy are
 * <strong>not deleted</strong>. The {@link #setDeleteStale(boolean)} method
 * can be called to enable deletion of these local files.
 */
public class MirrorSync
{
	/**
	 * Hosts that passed a connect check are not checked again by this instance; failed hosts are
	 * retried.
	 */
	private final java.util.Vector okHosts = new java.util.Vector();
	/**
	 * Matched with File.equals, which compares path strings, so a forced file must use the same
	 * path form the sync builds. Entries are never removed.
	 */
	private final java.util.Vector forcedFiles = new java.util.Vector();

	private final long lastSync;
	private final com.renrolio.phl.http.HttpClient httpClient;
	private String baseUrl = null;
	private long remoteTime = -1L;

	private boolean deleteStale = false;
	private boolean useSyncList = true;
	private boolean conditionalFetch = true;
	private int timeoutSeconds = 10;

	private final java.util.Vector excludes = new java.util.Vector();

	/**
	 * @param remoteUrl
	 *   The base url string to the server. Must end in a directory slash.
	 */
	public MirrorSync(java.net.URL remoteUrl, long lastSync)
		throws java.io.IOException
	{
		String urlString = remoteUrl.toString();
		if (!urlString.endsWith("/")) {
			throw new IllegalArgumentException(
				new StringBuffer()
					.append("No '/' found at end of url '")
					.append(urlString).append("'.")
					.toString());
		}

		// Check that we can at least connect, else give up right now.

		if (!isServerOnline(remoteUrl)) {
			throw new java.io.IOException(
				new StringBuffer()
					.append("Server ").append(remoteUrl.getHost())
					.append(" not online.")
					.toString());
		}

		this.baseUrl = urlString.substring(0, urlString.length() - 1);
		this.lastSync = lastSync;
		httpClient = new com.renrolio.phl.http.HttpClient();
		// lastSync is the default If-Modified-Since; downloadFile and fetchSyncList change it per
		// request and always restore it.
		httpClient.setIfModifiedSince(this.lastSync);
	}

	/**
	 * All subsequently synced directories following this call will delete
	 * files not found in the server hierachy. Changes the default from not
	 * deleting stale files.
	 */
	public void setDeleteStale(boolean deleteStale) { this.deleteStale = deleteStale; }

	/**
	 * Change the default for whether to request the server-side synclist.txt
	 * file.
	 */
	public void setUseSyncList(boolean useSyncList) { this.useSyncList = useSyncList; }

	/**
	 * Add an HTTP request header to put on each request.
	 */
	public void setRequestHeader(String name, String value)
	{
		httpClient.setHeader(name, value);
	}

	/**
	 * The latest remote modification time seen during syncing. Returns -1
	 * if none has been seen yet.
	 */
	public long getRemoteTime()
	{
		return remoteTime;
	}

	/**
	 * Force a file to be downloaded even if it exists locally and has not
	 * been modified remotely.
	 */
	public void forceFile(java.io.File file)
	{
		forcedFiles.addElement(file);
	}

	/**
	 * Change the base url then {@link #syncFile} the argument file.
	 */
	public void syncFileFrom(java.io.File file, java.net.URL remoteUrl)
		throws java.io.IOException
	{
		String urlString = remoteUrl.toString();
		if (!urlString.endsWith("/")) {
			throw new IllegalArgumentException(
				new StringBuffer()
					.append("No '/' found at end of url '")
					.append(urlString).append("'.")
					.toString());
		}

		// Check that we can at least connect, else give up right now.

		if (!isServerOnline(remoteUrl)) {
			throw new java.io.IOException(
				new StringBuffer()
					.append("Server ").append(remoteUrl.getHost())
					.append(" not online.")
					.toString());
		}

		// The new base url stays in effect for all later syncs on this instance.
		this.baseUrl = urlString.substring(0, urlString.length() - 1);

		syncFile(file);
	}

	/**
	 * Download the remote version of the file if it is newer. The download
	 * goes to a temporary file first, which is then copied over the local
	 * file.
	 *
	 * @param local
	 *   The local file. Its name is appended to the base url to create the
	 *   remote url.
	 *
	 * @throws java.io.IOException if the download fails or the server
	 *   returns a bad response.
	 */
	public void syncFile(java.io.File local)
		throws java.io.IOException
	{
		if (!local.isFile()) {
			throw new IllegalArgumentException(
				new StringBuffer()
					.append("No file found at ")
					.append(local).append(".")
					.toString());
		}

		if (baseUrl == null)
			throw new RuntimeException("No remote url set.");

		java.util.Vector failures = new java.util.Vector();
		// No synclist is fetched for a single file; a remote miss goes into failures, not an
		// exception.
		syncTree(local, "", false, failures);

		if (deleteStale)
			deleteStaleFiles(failures);
	}

	/**
	 * Change the base url then {@link #syncDirectory} the argument file.
	 */
	public void syncDirectoryFrom(java.io.File local, java.net.URL remoteUrl)
		throws java.io.IOException
	{
		String urlString = remoteUrl.toString();
		if (!urlString.endsWith("/")) {
			throw new IllegalArgumentException(
				new StringBuffer()
					.append("No '/' found at end of url '")
					.append(urlString).append("'.")
					.toString());
		}

		// Check that we can at least connect, else give up right now.

		if (!isServerOnline(remoteUrl)) {
			throw new java.io.IOException(
				new StringBuffer()
					.append("Server ").append(remoteUrl.getHost())
					.append(" not online.")
					.toString());
		}

		this.baseUrl = urlString.substring(0, urlString.length() - 1);

		syncDirectory(local);
	}

	/**
	 * Download and compare the local directory with the base url. Downloads
	 * go to a temporary file first, which is then copied over the local
	 * file.
	 *
	 * <p>Missing remote files listed in a synclist do not stop the sync; the
	 * first such failure is thrown at the end.
	 *
	 * @param local
	 *   The local directory whose contents are synced with the base url.
	 *
	 * @throws java.io.IOException if a download fails or the server returns
	 *   a bad response.
	 */
	public 	void syncDirectory(java.io.File local)
		throws java.io.IOException
	{
		if (!local.isDirectory()) {
			throw new IllegalArgumentException(
				new StringBuffer()
					.append("No directory found at ")
					.append(local).append(".")
					.toString());
		}

		if (baseUrl == null)
			throw new RuntimeException("No remote url set.");

		String localPath = local.toString();

		if (localPath.endsWith("/")) {
			// Remove the trailing slash.

			local = new java.io.File(localPath.substring(0, localPath.length() - 1));
		}

		java.util.Vector failures = new java.util.Vector();
		// Only this top-level call fetches a synclist; subdirectories recurse with recursive false
		// and get their listed entries from syncEntries.
		syncTree(local, "", true, failures);

		// Not reached when syncTree throws MissingSyncFileException, so nothing is deleted on such
		// a run.
		if (deleteStale)
			deleteStaleFiles(failures);
	}

	/**
	 * This does the work for {@link #syncFile} and {@link #syncDirectory}.
	 *
	 * @return
	 *   True iff at least one file was changed in the local file hieararchy.
	 */
	private boolean syncTree(java.io.File local, String remotePath,
		final boolean recursive, java.util.Vector failures)
		throws java.io.IOException
	{
		MissingSyncFileException firstMissingException = null;

		java.util.Vector syncList;
		if (!recursive || !useSyncList)
			// Just sync the indicated file, or top-level dir. No synclists.

			syncList = new java.util.Vector();
		else {
			syncList = fetchSyncList(baseUrl + remotePath +
				"/" + "synclist.txt");
			// A null list skips the whole tree: local files are not checked and nothing is added
			// to failures.
			if (syncList == null) {
				// Server says synclist unmodified. Hier remains unchanged.

				return false;
			}
		}

		java.io.File[] children;
		if (local.isDirectory())
			children = local.listFiles();
		else {
			// Just a single file, not a dir.

			children = new java.io.File[1];
			children[0] = local;
		}

		boolean changed = false;

		if (children != null) {
			// Sync the plain files first; directories are handled below.

			for (int i = 0; i < children.length; ++i) {
				if (children[i].isDirectory() || !children[i].isFile())
					continue;

				java.io.File file = children[i];
				// Removing the name keeps syncEntries from fetching it again. A listed file
				// missing remotely is an error; an unlisted one only becomes a stale candidate.
				boolean present = syncList.remove(file.getName());
				// Nulled so the later loop sees only directories and other non-file entries.
				children[i] = null;

				if (!isExcluded(file)) {
					// The file is not excluded: We check it.

					if (present)
						try {
							changed |= downloadFile(file, remotePath, null);
						}
						catch (MissingSyncFileException ex) {
							// Only the first miss is kept; the rest of the tree is still synced
							// before it is thrown.
							if (firstMissingException == null)
								firstMissingException = ex;
						}
					else
						changed |= downloadFile(file, remotePath, failures);
				}
			}
		}

		if (local.isDirectory()) {
			// Sync the subdirs inside of local.

			try {
				// Throw or return changes for missing files.

				changed |= syncEntries(syncList, local, remotePath);
			}
			catch (MissingSyncFileException ex) {
				if (firstMissingException == null)
					firstMissingException = ex;
			}

			for (int i = 0; i < children.length; ++i) {
				if (children[i] != null && !isExcluded(children[i])) {
					changed |= syncTree(children[i],
						remotePath + "/" + children[i].getName(),
						false, failures);

					// This might be a failure now.

					failures.addElement(children[i]);
				}
			}
		}

		if (firstMissingException != null)
			throw firstMissingException;

		return changed;
	}

	/**
	 * Sync the argument entries (relative path strings, as they appear in the
	 * synclist.txt files presented to the server) to their presumed
	 * corresponding files in the <code>dir</code> directory, implicitly
	 * creating subdirectories as necessary. Then sync those trees.
	 *
	 * <p>Files that already exist locally are only downloaded if forced.
	 *
	 * @return
	 *   True iff the syncable files change.
	 */
	private boolean syncEntries(java.util.Vector entries, java.io.File dir,
		String remotePath)
		throws java.io.IOException
	{
		MissingSyncFileException firstMissingException = null;

		// Example: entries "x.txt", "d/a.txt" and "d/e/b.txt" give directory "d" and file "x.txt";
		// "d" then recurses with "a.txt" and "e/b.txt".
		java.util.Vector dirNames = new java.util.Vector();

		// Make a list of relative directory path names.

		java.util.Enumeration entryEnum = entries.elements();
		while (entryEnum.hasMoreElements()) {
			String relPath = (String) entryEnum.nextElement();

			int firstSlash = relPath.indexOf("/");

			// firstSlash > 0 keeps a name with a leading slash out of the directory list.
			if (firstSlash > 0) {
				// Not just a filename at the current level. Record the dir name.
				String firstDir = relPath.substring(0, firstSlash);

				if (!dirNames.contains(firstDir))
					dirNames.addElement(firstDir);
			}
		}

		// Make a list of untried filenames.

		java.util.Vector fileNames = new java.util.Vector();

		FILE_LOOP:
		for (entryEnum = entries.elements(); entryEnum.hasMoreElements(); ) {
			String name = (String) entryEnum.nextElement(); // File or dir.

			// Maybe it's a dir that we've already accounted for.

			for (java.util.Enumeration denum = dirNames.elements(); denum.hasMoreElements(); ) {
				String dirName = (String) denum.nextElement();

				// A file name equal to a directory name, like "d" beside "d/x", is treated as that
				// directory.
				if (name.startsWith(dirName + "/") ||
				    name.startsWith(dirName + java.io.File.separatorChar) ||
				    name.equals(dirName))
					// It's not an im file, it's part of imDir.

					continue FILE_LOOP;
			}

			// This is an actual file name.

			if (!fileNames.contains(name))
				fileNames.addElement(name);
		}

		// Sync the files only if they don't already exist.

		boolean changed = false;

		for (entryEnum = fileNames.elements(); entryEnum.hasMoreElements(); ) {
			String name = (String) entryEnum.nextElement();

			java.io.File file = new java.io.File(dir, name);

			// Existing files are left alone here; they are checked against the server by the
			// plain-file pass in syncTree.
			if (!file.exists() || forcedFiles.contains(file))
				// Attempt to download the file: It's not there or is to be forced.

				try {
					changed |= downloadFile(file, remotePath, null);
				}
				catch (MissingSyncFileException ex) {
					if (firstMissingException == null)
						firstMissingException = ex;
				}
		}

		// Now loop through each impDir, recursing on all its contents.

		for (entryEnum = dirNames.elements(); entryEnum.hasMoreElements(); ) {
			String dirName = (String) entryEnum.nextElement();

			// Collect just the im entries for the subdir.

			java.util.Vector subEntries = new java.util.Vector();
			for (java.util.Enumeration denum = entries.elements(); denum.hasMoreElements(); ) {
				String dirPath = (String) denum.nextElement();

				if (dirPath.startsWith(dirName + "/")) {
					dirPath = dirPath.substring(dirName.length() + 1);

					if (dirPath.length() > 0 && !subEntries.contains(dirPath))
						subEntries.addElement(dirPath);
				}
			}

			if (subEntries.size() > 0) {
				java.io.File matchedSubdir = new java.io.File(dir, dirName);

				matchedSubdir.mkdir();

				// Then recurse.

				try {
					// Throw or return changes for missing files.
	
					changed |= syncEntries(subEntries, matchedSubdir, remotePath +
						"/" + dirName);
				}
				catch (MissingSyncFileException ex) {
					if (firstMissingException == null)
						firstMissingException = ex;
				}
			}
		}

		if (firstMissingException != null)
			throw firstMissingException;

		return changed;
	}

	/**
	 * Attempt to download the file.
	 *
	 * @param remotePath
	 *   All directories between the root url and the file name. Does not
	 *   include the name: Begins with a slash and does not end in one.
	 */
	private boolean downloadFile(java.io.File file, String remotePath,
		java.util.Vector failures)
		throws java.io.IOException
	{
		if (isExcluded(file))
			return false;

		String name = file.getName();

		String url = baseUrl + remotePath + "/" + name;

		boolean changed = false;
		java.io.InputStream in = null;

		try {
			// Without a local copy an If-Modified-Since could let the server answer 304 and leave
			// the file absent, so the condition is cleared.
			if (!file.exists() || forcedFiles.contains(file))
				// Don't presume to check for an out-date.

				httpClient.setIfModifiedSince(-1L);

			// Open the url and read the contents into a local file.

			in = httpClient.open(url);

			if (httpClient.isNotModified()) {
				// The remote file is not newer than lastSync or the cached local file.

				return changed;
			}
			else if (!httpClient.isOk()) {
				// Something's gone wrong.

				throw new java.io.IOException(
					new StringBuffer()
						.append("Bad response ")
						.append(httpClient.getStatusCode())
						.append(" from ").append(url).append(".")
						.toString());
			}

			// Modified, so update our understanding of the remote time.

			if (httpClient.getLastModified() > remoteTime)
				remoteTime = httpClient.getLastModified();

			// Else remote is newer than the local file or this.localTime.

			java.io.File tmpFile = new java.io.File(file.getParentFile(),
				(new StringBuffer().append(file.getName()).append(".tmp")).toString());

			// Writing to "name.tmp" first keeps an interrupted transfer from touching the local
			// file; an existing "name.tmp" in that directory is overwritten and then deleted.
			try {
				// Copy the data to a tmpFile and then to the actual local file.

				com.renrolio.phl.file.FileTools.copy(in, tmpFile);

				com.renrolio.phl.file.FileTools.copy(tmpFile, file);
				changed = true;
			}
			finally {
				tmpFile.delete();
			}
		}
		catch (java.io.FileNotFoundException ex2) {
			// This catch covers the whole download, so a FileNotFoundException from the local copy
			// also counts as a missing remote file. With null failures the miss is thrown;
			// otherwise the file becomes a stale candidate.
			if (failures == null)
				throw new MissingSyncFileException(url);
			else
				failures.addElement(file);
		}
		finally {
			// Restored even after a 304, an error or a missing file, so the next request is
			// conditional again.
			httpClient.setIfModifiedSince(lastSync);

			if (in != null)
				in.close();
		}

		return changed;
	}

	/**
	 * Delete the local files that have no remote equivalent.
	 *
	 * @throws java.io.IOException if a non-excluded file could not be deleted.
	 */
	private void deleteStaleFiles(java.util.Vector failures)
		throws java.io.IOException
	{
		java.util.Enumeration fileEnum = failures.elements();
		while (fileEnum.hasMoreElements()) {
			java.io.File file = (java.io.File) fileEnum.nextElement();
			if (isExcluded(file))
				continue;

			// Try to delete but it might be hung up on unsported files.

			file.delete();
		}

		// Checked after all deletes are tried; only the first leftover non-directory file is
		// reported, and directories that remain are not errors.
		for (fileEnum = failures.elements(); fileEnum.hasMoreElements(); ) {
			// Now exception for anything that still exists, but it might have
			// been properly deleted b/c of a sub-directory delete.

			java.io.File file = (java.io.File) fileEnum.nextElement();
			if (isExcluded(file))
				continue;

			if (file.exists() && !file.isDirectory())
				throw new java.io.IOException(
					new StringBuffer()
						.append("Unable to delete local '")
						.append(file)
						.append("' (missing remote equivalent).")
						.toString());
		}
	}

	/**
	 * @return
	 *   Null iff the remote file has not been modified since {@link #lastSync}.
	 */
	private java.util.Vector fetchSyncList(String url)
		throws java.io.IOException
	{
		java.util.Vector list = new java.util.Vector();
		java.io.InputStream in = null;

		try {
			if (conditionalFetch)
				httpClient.setIfModifiedSince(lastSync);
			else
				httpClient.setIfModifiedSince(-1L);
	
			in = httpClient.open(url);

			if (conditionalFetch) {
				if (httpClient.isNotModified()) {
					System.out.println(
						(new StringBuffer()).append("Not modified ")
							.append(url).toString());
					return null;
				}

				// remoteTime is only raised from a synclist when fetching conditionally.
				if (httpClient.getLastModified() > remoteTime)
					// Modified, so update our understanding of the remote time.

					remoteTime = httpClient.getLastModified();
			}

			// An error page is no synclist. A 404, meaning there is none, arrives as the
			// FileNotFoundException handled below.
			if (!httpClient.isOk() && !httpClient.isNotModified())
				throw new java.io.IOException("Bad response " + httpClient.getStatusCode() + " from " + url + ".");

			java.io.BufferedReader reader =
				new java.io.BufferedReader(
					new java.io.InputStreamReader(in));

			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Blank lines pass here and are dropped at the length check below.
				if (line.startsWith("#") || line.startsWith(";") || line.startsWith("//"))
					// Skip other comment lines.

					continue;

				// Clean up the line by removing garbage leading chars.

				GARBAGE_LOOP:
				while (line.length() > 0) {
					// Leading spaces, dots and slashes are stripped, so "./a/b.txt" becomes
					// "a/b.txt" and ".profile" becomes "profile".
					switch (line.charAt(0)) {
					case ' ':
					case '.':
					case '/':
					case '\\':
						// Skip leading syntactically null chars: Not kosher, though.

						line = line.substring(1);
						break;

					default:
						break GARBAGE_LOOP;
					}
				}

				// A listed synclist would otherwise be downloaded as an ordinary file.
				if (line.endsWith("synclist.txt"))
					// Disallow a recursive synclist through this path, even if we don't use it.

					continue;

				String entry = line.replace('\\', '/');

				// Checked after backslashes are converted, so "a\..\b" is rejected as well as
				// "a/../b".
				if (hasParentSegment(entry))
					// Entries must stay below the directory of the synclist.

					continue;

				if (entry.length() > 0)
					list.addElement(entry);
			}

			return list;
		}
		catch (java.io.FileNotFoundException ex) {
			// A missing synclist means no listed entries; local files are still checked one by
			// one.
			return list;
		}
		finally {
			// Put it back to the default if-modified-since time.

			httpClient.setIfModifiedSince(lastSync);

			if (in != null)
				in.close();
		}
	}

	/**
	 * @return
	 *   True iff the slash-separated path has a ".." segment.
	 */
	private static boolean hasParentSegment(String path)
	{
		// The tokenizer skips empty segments, and " .. " counts as ".." after trimming.
		java.util.StringTokenizer tok = new java.util.StringTokenizer(path, "/");
		while (tok.hasMoreTokens()) {
			if (tok.nextToken().trim().equals(".."))
				return true;
		}
		return false;
	}

	private boolean isServerOnline(java.net.URL remoteUrl)
	{
		String host = remoteUrl.getHost();
		// The cache key is the URL host even when the proxy was the one tested.
		if (okHosts.contains(host))
			// We've already been here.

			return true;

		int port = remoteUrl.getPort() >= 0 ? remoteUrl.getPort() : remoteUrl.getDefaultPort();

		String proxyHost;
		com.renrolio.phl.proxy.ProxyConfig proxyConfig = com.renrolio.phl.proxy.ProxyConfig.forUrl(remoteUrl);
		if (proxyConfig != null) {
			// We'll test the proxy itself, instead.

			port = proxyConfig.getPort();
			proxyHost = proxyConfig.getHost();
		}
		else
			// No proxy, so test the URL's host.

			proxyHost = remoteUrl.getHost();

		if (proxyConfig != null)
			System.out.println(
				(new StringBuffer()).append("NOTICE: skip check for '")
					.append(host).append("', testing proxy '")
					.append(proxyHost).append(":").append(port).append("' only.").toString());

		// The timeout is in milliseconds: the default 10 seconds gives 10000. A null socket means
		// the connection failed.
		java.net.Socket sock = (new com.renrolio.phl.http.SocketOpener(proxyHost,
			port, timeoutSeconds * 1000)).connect();

		if (sock == null)
			return false;

		try {
			sock.close();
		}
		catch (java.io.IOException ex) {
			// Ignore close failures.
		}

		okHosts.addElement(host);

		return true;
	}

	private boolean isExcluded(java.io.File file)
	{
		java.io.File canFile = file;
		try {
			// Canonical paths let relative and symlinked forms match the same exclude; on failure
			// the path is used as given.
			canFile = file.getCanonicalFile();
		}
		catch (java.io.IOException ex) {
			// Fall back to the file as given.
		}

		String path = canFile.toString();

		for (java.util.Enumeration excludeEnum = excludes.elements(); excludeEnum.hasMoreElements(); ) {
			Object exclude = excludeEnum.nextElement();
			if (exclude instanceof java.io.File) {
				// A plain prefix test on path strings: an excluded "/a/b" also excludes "/a/bc".
				if (path.startsWith(exclude.toString()))
					return true;
			}
			else if (exclude instanceof String) {
				if (com.renrolio.phl.text.WildcardMatcher.matchesWildcard(path, (String) exclude))
					return true;
			}
		}

		return false;
	}
}

/*
 * Mirrors files from an HTTP directory into a local file or directory tree. The public sync calls
 * set baseUrl, then syncPath fetches the directory's synclist. syncEntries then requests each
 * local file, and syncListedChildren downloads listed entries that are absent locally and recurses
 * into listed subdirectories. Every request goes through downloadFile or fetchSynclist on the one
 * shared HttpClient, whose if-modified-since value is changed per request and reset to the
 * constructor's value afterwards. Local files whose remote copy is missing are collected during
 * the walk and deleted at the end only when deleteMissing is set, while lastModified collects the
 * newest Last-Modified seen.
 */
package com.renrolio.phl.sync;

import com.renrolio.phl.text2.WildcardMatcher;
import com.renrolio.phl.file.FileUtils;
import com.renrolio.phl.file.PathFormatter;
import com.renrolio.phl.net.OnlineChecker;
import com.renrolio.phl.net.http.HttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class allows to synchronize files or directories over HTTP.
 * 
 * The difficulty is that there is no standard HTTP command to read a directory
 * listing on the server. For this reason the expect a file 'synclist.txt',
 * which lists all downloadable files. Lines starting with '#', ';' or '//'
 * are ignored; entries like 'dir/file' describe the content of subdirectories.
 * <pre>
 *   Example file:
 *   ------------------------------------
 *   # Documents
 *   pdf/manual.pdf
 *   img/logo.gif
 *   css/style.css
 *   .version.properties
 *   Summer.gif
 *   Summer.jpg
 *   Summer.png
 * </pre>
 * 
 * <p> The instances are independent, so different servers and directories can be
 * 	   synchronized by creating new objects.
 * 
 * <p>
 * To avoid unnecessary copying even larger files <b>if-modified-since</b> is
 * used when requesting the synclist and the file contents. The value given to
 * the constructor is sent as <b>if-modified-since</b>; files that do not exist
 * locally or are forced are requested without it.
 * If any file has not changed, the webserver returns <b>304 Not Modified</b>,
 * which is a signal to use the file that is already on the client machine.
 * The most recent <b>Last-Modified</b> value of the responses is available
 * via {@link #getLastModified()}.
 */
public class Synchronizer {

  /**
   * Hosts that already passed a reachability probe; later calls for the same host skip the
   * connection check, and entries are never removed.
   */
  private final Vector onlineHosts = new Vector();
  /**
   * Files that are downloaded even when they exist locally, and requested without
   * if-modified-since. Membership uses File.equals, so a File added here must be built the same
   * way as the local path it should match, e.g. new File(dir, name).
   */
  private final Vector forcedFiles = new Vector();

  /**
   * Default if-modified-since value; downloadFile and fetchSynclist put it back on the connection
   * after every request.
   */
  private final long ifModifiedSince;
  private final HttpClient connection;

  private String baseUrl = null;
  /**
   * Largest Last-Modified of any downloaded file or fetched synclist so far, or -1 until one
   * arrives; it only grows.
   */
  private long lastModified = -1;

  private boolean deleteMissing = false;
  private boolean useSynclist = true;
  private boolean conditionalRequests = true;

  /**
   * Probe timeout in seconds, handed to OnlineChecker.
   */
  private int probeTimeout = 30;
  private final Vector ignoredEntries = new Vector();

  /**
   * Sets up the synchronization.
   * 
   * Checks also if the server is reachable on port 80.
   * 
   * @param url
   *          url of directory on the webserver, like <i>'http://host/path/'</i>
   * @param ifModifiedSince
   *          value sent as if-modified-since
   */
  public Synchronizer(URL url, long ifModifiedSince) throws IOException {
    String urlStr = url.toString();
    // The base url must name a directory; the slash is cut off below and re-added when remote
    // paths are joined.
    if (!urlStr.endsWith("/")) {
      throw new IllegalArgumentException("No '/' found at end of url '" + urlStr
          + "'.");
    }
    // Reachability is probed before any transfer, so an offline server fails here with an
    // IOException rather than part way through a sync.
    if (!isHostOnline(url)) {
      throw new IOException("Server " + url.getHost() + " not online.");
    }
    baseUrl = urlStr.substring(0, urlStr.length() - 1);
    this.ifModifiedSince = ifModifiedSince;
    connection = new HttpClient();
    connection.setIfModifiedSince(this.ifModifiedSince);
    // Sent with every request of this instance, synclist fetches included.
    connection.addHeader("Upgrade", "TSYNC/1.0");
  }

  public void setDeleteMissing(boolean val) {
    deleteMissing = val;
  }

  public void setUseSynclist(boolean val) {
    useSynclist = val;
  }

  public void addHeader(String name, String value) {
    connection.addHeader(name, value);
  }

  public long getLastModified() {
    return (lastModified);
  }

  public void addForcedFile(File file) {
    forcedFiles.add(file);
  }

  public void syncFile(File localFile, URL url) throws IOException {
    String urlStr = url.toString();
    if (!urlStr.endsWith("/")) {
      throw new IllegalArgumentException("No '/' found at end of url '" + urlStr
          + "'.");
    }
    if (!isHostOnline(url)) {
      throw new IOException("Server " + url.getHost() + " not online.");
    }
    // This overwrites the instance's base url, so later calls without a url use this one.
    baseUrl = urlStr.substring(0, urlStr.length() - 1);
    syncFile(localFile);
  }

  /**
   * Syncs one existing file against baseUrl + '/' + its name. No synclist is read, so a missing
   * remote copy only queues the file for deletion.
   */
  public void syncFile(File localFile) throws IOException {
    if (!localFile.isFile()) {
      throw new IllegalArgumentException("No file found at " + localFile + ".");
    }
    if (baseUrl == null) {
      throw new RuntimeException("No remote url set.");
    }
    Vector missingFiles = new Vector();
    syncPath(localFile, "", false, missingFiles);
    // Deletion runs only after the whole walk, so an exception thrown during the walk leaves every
    // local file in place.
    if (deleteMissing) {
      deleteFiles(missingFiles);
    }

  }

  public void syncDirectory(File localDirectory, URL url) throws IOException {
    syncDirectory(localDirectory, url, null);
  }

  public void syncDirectory(File localDirectory, URL url, List content)
      throws IOException {
    String urlStr = url.toString();
    if (!urlStr.endsWith("/")) {
      throw new IllegalArgumentException("No '/' found at end of url '" + urlStr
          + "'.");
    }
    if (!isHostOnline(url)) {
      throw new IOException("Server " + url.getHost() + " not online.");
    }
    baseUrl = urlStr.substring(0, urlStr.length() - 1);
    syncDirectory(localDirectory, content);

  }

  /**
   * With content null, the directory's synclist is fetched. Otherwise the given names stand in for
   * it, and no synclist is requested for the top level.
   */
  public void syncDirectory(File localDirectory, List content)
      throws IOException {
    if (!localDirectory.isDirectory()) {
      throw new IllegalArgumentException("No directory found at "
          + localDirectory + ".");
    }
    if (baseUrl == null) {
      throw new RuntimeException("No remote url set.");
    }

    String localPath = localDirectory.toString();
    if (localPath.endsWith("/")) {
      localDirectory = new File(localPath.substring(0, localPath.length() - 1));
    }

    Vector missingFiles = new Vector();
    if (content == null) {
      syncPath(localDirectory, "", true, missingFiles);
    } else {
      FileList localList = new FileList("local", content);
      syncEntries(localDirectory, "", localList, missingFiles);
    }
    if (deleteMissing) {
      deleteFiles(missingFiles);
    }
  }

  /**
   * Returns false without touching anything when the synclist answers 304 Not Modified, so an
   * unchanged directory is skipped as a whole. When no list is loaded, an empty list named 'empty'
   * sends every local file down the not-listed path.
   */
  private boolean syncPath(File localPath, String remotePath,
      boolean loadSynclist, Vector missingTargets) throws IOException {

    FileList remoteList;
    if (loadSynclist && useSynclist) {
      remoteList = fetchSynclist(baseUrl + remotePath + "/" + "synclist.txt");
      if (remoteList == null) {
        return (false);
      }
    } else {
      remoteList = new FileList("empty");
    }

    return (syncEntries(localPath, remotePath, remoteList, missingTargets));
  }

  /**
   * Runs two passes: first each local file is requested, then the remaining synclist entries are
   * downloaded and each local subdirectory is walked. A SynclistException is held back until both
   * passes finish, so one bad entry does not stop the rest, and only the first one is rethrown.
   */
  private boolean syncEntries(File localPath, String remotePath,
      FileList remoteList, Vector missingTargets) throws IOException {
    SynclistException listEx = null;
    File localEntries[] = null;
    if (localPath.isDirectory()) {
      localEntries = localPath.listFiles();
    } else {
      localEntries = new File[1];
      localEntries[0] = localPath;
    }
    boolean changed = false;

    // listFiles returns null when the directory cannot be read; then only the listed entries are
    // handled.
    if (localEntries != null) {
      for (int i = 0; i < localEntries.length; i++) {
        if (!localEntries[i].isDirectory() && localEntries[i].isFile()) {
          File localFile = localEntries[i];

          // Removing the name leaves in remoteList only entries without a local file, which
          // syncListedChildren handles later. Vector.remove drops only the first equal entry.
          boolean inSynclist = remoteList.remove(localFile.getName());
          // Nulling the slot marks it as a handled file, so the non-null slots left over are
          // subdirectories for the second pass.
          localEntries[i] = null;
          if (isIgnored(localFile)) {
            continue;
          }

          // A listed file the server lacks raises SynclistException, because missingTargets is
          // null. An unlisted file the server lacks is queued for deletion instead.
          if (inSynclist) {
            try {
              changed |= downloadFile(remoteList.getName(), localFile,
                  remotePath, null);
            } catch (SynclistException ex) {
              if (listEx == null) {
                listEx = ex;
              }
            }
          } else {
            changed |= downloadFile(remoteList.getName(), localFile,
                remotePath, missingTargets);
          }
        }
      }
    }

    // Download missing files and directories via synclist and mark local
    // files, that are not listed there, for further processing.
    if (localPath.isDirectory()) {
      try {
        changed |= syncListedChildren(remoteList, localPath, remotePath);
      } catch (SynclistException ex) {
        if (listEx == null) {
          listEx = ex;
        }
      }
      // Each remaining local subdirectory is walked without its own synclist and then queued as
      // well. deleteFiles removes it only if File.delete succeeds, which for a directory requires
      // it to be empty by then.
      for (int i = 0; localEntries != null && i < localEntries.length; i++) {
        if (localEntries[i] != null && !isIgnored(localEntries[i])) {
          changed |= syncPath(localEntries[i], remotePath + "/"
              + localEntries[i].getName(), false, missingTargets);
          missingTargets.add(localEntries[i]);
        }
      }
    }

    if (listEx != null) {
      throw (listEx);
    }

    return (changed);
  }

  /**
   * Splits the leftover names into first-level directories (the text before the first '/') and
   * plain files. Files are downloaded only when absent locally or forced; each directory gets a
   * sublist with its prefix stripped, is created and is recursed into. Example: leftovers
   * 'pdf/manual.pdf' and 'Summer.gif' give directory 'pdf' with sublist 'manual.pdf', plus file
   * 'Summer.gif'.
   */
  private boolean syncListedChildren(FileList remoteList, File localPath,
      String remotePath) throws IOException {
    SynclistException listEx = null;
    Vector activeDirectories = new Vector();
    // SHORT DIRS
    for (Iterator it = remoteList.iterator(); it.hasNext();) {
      String itemName = (String) it.next();
      int slashPos = itemName.indexOf("/");
      // slashPos > 0 ignores a leading '/', so '/x' counts as a file name, and isPlainName later
      // skips it.
      if (slashPos > 0) {
        String dirName = itemName.substring(0, slashPos);
        if (!activeDirectories.contains(dirName)) {
          activeDirectories.add(dirName);
        }
      }
    }

    // SHORT FILES
    Vector shortFiles = new Vector();
    listedNames: for (Iterator it = remoteList.iterator(); it.hasNext();) {
      String fileName = (String) it.next();
      for (Iterator dirs = activeDirectories.iterator(); dirs.hasNext();) {
        String dir = (String) dirs.next();
        // Names equal to a directory, or below it with either separator, belong to the
        // subdirectory pass.
        if (fileName.startsWith(dir + "/")
            || fileName.startsWith(dir + File.separatorChar)
            || fileName.equals(dir)) {
          continue listedNames;
        }
      }
      if (!shortFiles.contains(fileName)) {
        shortFiles.add(fileName);
      }
    }

    boolean changed = false;
    for (Iterator it = shortFiles.iterator(); it.hasNext();) {
      String nextName = (String) it.next();
      // Names with separators, '.', '..' or absolute forms are skipped, so every file created here
      // is a direct child of localPath.
      if (!isPlainName(nextName)) {
        System.out.println("Skipping entry '" + nextName + "' of '"
            + remoteList.getName() + "'.");
        continue;
      }
      File nextFile = new File(localPath, nextName);
      // Files that exist and are not forced are left untouched here; at the top level, syncEntries
      // has already requested them.
      if (!nextFile.exists() || forcedFiles.contains(nextFile)) {
        try {
          changed |= downloadFile(remoteList.getName(), nextFile, remotePath,
              null);
        } catch (SynclistException slEx) {
          if (listEx == null) {
            listEx = slEx;
          }
        }
      }
    }

    // SUBDIRS
    for (Iterator dirs = activeDirectories.iterator(); dirs.hasNext();) {
      String nextDirName = (String) dirs.next();
      if (!isPlainName(nextDirName)) {
        System.out.println("Skipping directory '" + nextDirName + "' of '"
            + remoteList.getName() + "'.");
        continue;
      }
      FileList dirFiles = new FileList("SubList:" + remoteList.getName());
      for (Iterator it = remoteList.iterator(); it.hasNext();) {
        String fileName = (String) it.next();
        if (fileName.startsWith(nextDirName + "/")) {
          // Strips 'dir/' so the sublist is relative to the new local directory; an entry 'dir/'
          // alone leaves an empty name and is dropped.
          fileName = fileName.substring(nextDirName.length() + 1);
          if (fileName.length() == 0) {
            continue;
          }
          if (!dirFiles.contains(fileName)) {
            dirFiles.add(fileName);
          }
        }
      }
      // A directory named only as 'dir', with no children, yields an empty sublist and is not
      // created.
      if (dirFiles.size() > 0) {
        File localDir = new File(localPath, nextDirName);
        localDir.mkdir();
        try {
          changed |= syncListedChildren(dirFiles, localDir, remotePath + "/"
              + nextDirName);
        } catch (SynclistException slEx) {
          if (listEx == null) {
            listEx = slEx;
          }
        }
      }
    }

    if (listEx != null) {
      throw (listEx);
    }

    return (changed);
  }

  /**
   * Requests baseUrl + remotePath + '/' + name and returns true only when the content was written.
   * On 304 the local file stays. A FileNotFoundException while opening means the remote file is
   * absent: it either queues localOutput or, when missingTargets is null, throws SynclistException
   * naming listName.
   */
  private boolean downloadFile(String listName, File localOutput,
      String remotePath, Vector missingTargets) throws IOException {

    if (isIgnored(localOutput)) {
      return (false);
    }

    String fileName = localOutput.getName();
    String remoteFile = baseUrl + remotePath + "/" + fileName;
    boolean changed = false;

    InputStream remoteInput = null;
    try {
      // Absent or forced files must be fetched in full, so the conditional header is dropped (-1)
      // for this request only.
      if (!localOutput.exists() || forcedFiles.contains(localOutput)) {
        connection.setIfModifiedSince(-1);
      }

      URL url = new URL(remoteFile);
      remoteInput = connection.openStream(url);

      if (connection.isNotModified()) {
        System.out.println("Not modified '" + remoteFile + "'.");
      } else if (!connection.isOk()) {
        throw (new IOException("Bad response " + connection.getResponseCode()
            + " from " + remoteFile + "."));
      } else {
        if (connection.getLastModified() > lastModified) {
          lastModified = connection.getLastModified();
        }

        // The body goes to a '.tmp' sibling first and is then copied over the target, so
        // localOutput is overwritten only after the whole download is stored. The finally block
        // removes the temp file in every case.
        File tempFile = new File(localOutput.getParentFile(), localOutput
            .getName()
            + ".tmp");
        try {
          FileUtils.copyInputStreamToFile(remoteInput, tempFile);
          FileUtils.copyFile(tempFile, localOutput);
          changed = true;
        } catch (FileNotFoundException ex) {
          // A local file that cannot be opened for writing is a local failure, not a missing
          // remote file, so it is not queued for deletion.
          throw (new IOException("Unable to write '" + localOutput + "': " + ex.getMessage()));
        } finally {
          tempFile.delete();
        }
      }
    } catch (MalformedURLException ex) {
      throw (new IOException("Bad url '" + remoteFile + "'."));
    } catch (FileNotFoundException ex) {
      System.out
          .println("Remote '" + remoteFile + "' not exists, so delete file "
              + "later.");
      if (missingTargets == null) {
        throw (new SynclistException(listName, remoteFile));
      }
      missingTargets.add(localOutput);
    } finally {
      // Restoring the default keeps the -1 set for a forced or absent file from carrying over to
      // the next request on the shared connection.
      connection.setIfModifiedSince(ifModifiedSince);
      if (remoteInput != null) {
        remoteInput.close();
      }
    }

    return (changed);
  }

  /**
   * Deletes the queued files first, then checks them in a second loop. A queued regular file that
   * still exists raises an IOException, while directories that remain are not reported. Ignored
   * entries are skipped in both loops.
   */
  private void deleteFiles(Vector missingTargets) throws IOException {
    for (Iterator it = missingTargets.iterator(); it.hasNext();) {
      File nextIn = (File) it.next();
      if (isIgnored(nextIn)) {
        continue;
      }
      System.out.println("Deleting '" + nextIn + "'.");
      nextIn.delete();
    }
    for (Iterator it = missingTargets.iterator(); it.hasNext();) {
      File next = (File) it.next();
      if (isIgnored(next)) {
        continue;
      }
      if (next.exists() && !next.isDirectory()) {
        throw new IOException("Unable to delete '" + next
            + "' (missing remote equivalent).");
      }
    }

  }

  /**
   * Returns null on 304 Not Modified, an empty list when the synclist does not exist
   * (FileNotFoundException), and otherwise the cleaned entries. An empty list is not null, so a
   * directory without a synclist is still synced.
   */
  private FileList fetchSynclist(String synclistUrl) throws IOException {

    FileList remoteList = new FileList(synclistUrl);
    InputStream remoteInput = null;
    try {
      if (conditionalRequests) {
        connection.setIfModifiedSince(ifModifiedSince);
      } else {
        connection.setIfModifiedSince(-1);
      }

      URL url = new URL(synclistUrl);
      remoteInput = connection.openStream(url);
      if (conditionalRequests) {
        if (connection.isNotModified()) {
          System.out.println("Not modified '" + synclistUrl + "'");
          return (null);
        }

        if (connection.getLastModified() > lastModified) {
          lastModified = connection.getLastModified();
        }
      }

      BufferedReader reader = new BufferedReader(
          new InputStreamReader(remoteInput));
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        // Backslashes become '/' so that Windows-style entries split into directories like the
        // rest.
        line = line.replace('\\', '/');

        // Comment lines are dropped before the path is normalized.
        if (line.startsWith("#") || line.startsWith(";")
            || line.startsWith("//")) {
          continue;
        }

        line = PathFormatter.normalize(line);
        // Entries naming synclist files themselves are never downloaded.
        if (line.endsWith("synclist.txt")) {
          continue;
        }
        if (line.length() > 0) {
          remoteList.add(line);
        }
      }
    } catch (MalformedURLException ex) {
      throw (new IOException("Bad url '" + synclistUrl + "'."));
    } catch (FileNotFoundException ex) {
      // OK, a good answer
    } finally {
      connection.setIfModifiedSince(ifModifiedSince);
      if (remoteInput != null) {
        remoteInput.close();
      }
    }

    return (remoteList);
  }

  /**
   * The port that the url names is probed, or its protocol's default. probeTimeout is given in
   * seconds.
   */
  private boolean isHostOnline(URL url) {
    // The cache is keyed by host only, so a host probed once counts as online for every port.
    String host = url.getHost();
    if (onlineHosts.contains(host)) {
      return (true);
    }
    // If connecting to the host on its port works, then it is online
    OnlineChecker checker = new OnlineChecker(host, url.getPort() >= 0 ? url.getPort() : url.getDefaultPort());
    checker.setTimeoutSeconds(probeTimeout);
    if (checker.checkOnline()) {
      onlineHosts.add(host);
      return true;
    }
    return (false);
  }

  /**
   * Accepts only a single non-empty path element: no separator of either kind, not '.' or '..',
   * and not absolute.
   */
  private static boolean isPlainName(String name) {
    return name.length() > 0 && !name.equals(".") && !name.equals("..")
        && name.indexOf('/') < 0 && name.indexOf('\\') < 0
        && name.indexOf(File.separatorChar) < 0 && !new File(name).isAbsolute();
  }

  /**
   * Compares the canonical path, falling back to the path as given when canonicalization fails.
   * File entries match any path that starts with their string form; String entries are wildcard
   * patterns passed to WildcardMatcher.
   */
  private boolean isIgnored(File file) {
    File cnfile = file;
    try {
      cnfile = file.getCanonicalFile();
      System.out.println(cnfile);
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    String filename = cnfile.toString();

    for (Iterator it = ignoredEntries.iterator(); it.hasNext();) {
      Object next = it.next();
      if (next instanceof File) {
        if (filename.startsWith(next.toString())) {
          return (true);
        }
      } else if (next instanceof String) {
        if (WildcardMatcher.matches(filename, next.toString())) {
          return (true);
        }
      }
    }
    return (false);
  }

  /**
   * A list of file names that knows its own name.
   */
  private class FileList extends Vector {
    /**
     * Label used in skip messages and as the synclist name in SynclistException; sublists carry a
     * 'SubList:' prefix.
     */
    private final String name;

    public FileList(String name) {
      this.name = name;
    }

    public FileList(String name, List addItems) {
      this.name = name;
      if (addItems != null) {
        addAll(addItems);
      }
    }

    public String getName() {
      return (name);
    }
  }
}

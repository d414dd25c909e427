package com.renrolio.phl.file;

import java.io.File;
import java.util.Random;

/**
 * Verwaltet eine systemweite, sich selbst expirierende Sperre auf Basis einer Datei.
 * Die Sperre ist nach Ablauf der angegebenen Dauer (ms) ungültig.
 */
public class ExpiringFileLock {
	
	private final static Random random= new Random();
	/**
	 * Processes only share the lock if they use the same java.io.tmpdir.
	 */
	private final File tempDir= new File(System.getProperty("java.io.tmpdir"));
	private final File lockFile;
	private final int durationMillis;
	private long storedNonce= 0;
	private long expiresAt= 0;
	
	/**
	 * @param lockFileName Name der Lock-Datei (wird im temporären Verzeichnis angelegt)
	 */
	public ExpiringFileLock(String lockFileName, int durationMillis) {
		lockFile= new File(tempDir, lockFileName);
		this.durationMillis= durationMillis;
	}
	
	/**
	 * Fordert die Sperre an.
	 * @return true, wenn die Sperre frei war und gesetzt wurde. false, wenn bereits ein anderer Prozess
	 *         die Sperre besitzt.
	 */
	public synchronized boolean tryAcquire() {
		if (isLocked()) {
			return false;
		}
		try {
			// A missing lock file is created exclusively, so of two processes that both found it
			// free only one goes on. An expired or unreadable one is overwritten.
			if (this.expiresAt <= 0 && !lockFile.createNewFile() && isLocked()) {
				return false;
			}
			final long expiresAt= System.currentTimeMillis() + durationMillis;
			final long nonce= random.nextLong();
			// The file holds "nonce|expiresAt", with expiresAt in epoch milliseconds.
			String data= nonce+"|"+expiresAt;
			FileTools.writeStringToFile(lockFile, data);
			// Reading the file back detects a concurrent writer. A differing nonce or expiry means
			// the other write won.
			loadState();
			if (nonce != storedNonce || expiresAt != this.expiresAt) {
				return false; // Es wurde parallel eine Sperre angefordert
			}
			// The file is removed on normal JVM exit, unless another process has taken the lock
			// over after it expired. After a crash, the stored expiry frees the lock instead.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					loadState();
					if (nonce == storedNonce) lockFile.delete();
				}
			});
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	public synchronized boolean isLocked() {
		// A missing or unparsable file reads as expiry 0, so the lock counts as free.
		return getExpiresAt() > System.currentTimeMillis();
	}
	
	public synchronized long getExpiresAt() {
		loadState();
		return expiresAt;
	}

	private synchronized void loadState() {
		try {
			String data= FileTools.readFileToString(lockFile);
			int pos= data.indexOf("|");
			String snonce, sexpiresAt;
			// Without a separator the nonce part fails to parse, so the catch resets both values
			// and the lock reads as free.
			if (pos < 0) {
				snonce= "";
				sexpiresAt= data;
			}
			else {
				snonce= data.substring(0, pos);
				sexpiresAt= data.substring(pos+1);
			}
			storedNonce= Long.parseLong(snonce);
			expiresAt= Long.parseLong(sexpiresAt);
		}
		catch (Exception e) {
			storedNonce= 0;
			expiresAt= 0;
		}		
		
	}
}

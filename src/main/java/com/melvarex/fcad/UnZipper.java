package com.melvarex.fcad;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a file in the background, then notifies its observers on the UI thread. Observers are
 * notified even when unzipping failed; the error is only logged.
 */
public class UnZipper extends Observable {

	private String fileName, filePath, destinationPath;

	/**
	 * @param fileName        name of the zip file
	 * @param filePath        folder holding the zip file, ending with a separator
	 * @param destinationPath folder the entries are written to, keeping their relative paths
	 */
	public UnZipper(String fileName, String filePath, String destinationPath) {
		this.fileName = fileName;
		this.filePath = filePath;
		this.destinationPath = destinationPath;
	}

	public void unzip() {
		// The thread pool lets several unzips run at once rather than queue on AsyncTask's serial
		// executor.
		new UnZipTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath + fileName, destinationPath);
	}

	private class UnZipTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			File destination = new File(params[1]);
			try (ZipInputStream zis = new ZipInputStream(new FileInputStream(params[0]))) {
				byte[] buffer = new byte[4096];
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					File file = new File(destination, entry.getName());
					// Entries that leave the destination, e.g. "../x", are skipped; the added
					// separator stops a sibling like "dest2" passing as "dest".
					if (!file.getCanonicalPath().startsWith(destination.getCanonicalPath() + File.separator))
						continue;
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					// Entries may come without their folder entries, so the parent folders are
					// made here.
					file.getParentFile().mkdirs();
					try (FileOutputStream fos = new FileOutputStream(file)) {
						int count;
						// -1 marks the end of the current entry, not of the archive.
						while ((count = zis.read(buffer)) != -1)
							fos.write(buffer, 0, count);
					}
				}
			} catch (IOException e) {
				// An error ends the whole unzip; files already written stay on disk.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Without setChanged, notifyObservers does nothing.
			setChanged();
			notifyObservers();
		}
	}
}

package com.melvarex.fcad;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Downloads and caches the images of the current entry in the background, then calls the listener
 * on the main thread.
 */
class FCAdUpdate extends AsyncTask<Void, Void, Void>{


	private FCAdData data = null;

	private OnUpdateListener listener;
	String AdId;

	public FCAdUpdate(String adId) {
		AdId = adId;

	}

	public void setOnUpdateListener(OnUpdateListener updateListener) {
		listener = updateListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Looked up here on the main thread before doInBackground reads it.
		data = FCAdData.getInstance(AdId);
	}

	@Override
	protected synchronized Void doInBackground(Void... params) {

		File file = null;

		FCAdEntry entrie = data.getCurrentEntrie();

		// Assumes an entry exists and that campaignType and orientation are set; a null there
		// throws.
		if( entrie.enabled) {

			//DOWNLOAD THE CAMPAIGN CONTENT 
			//CASE 1 : INTERSTITIAL AD
			if(entrie.campaignType.equals("interstitial")) {
				//CONTENT 1 : THE BACKGROUND OF INTERSTITIAL AD (PORTRAIT MODE)
				//DOWNLOADING AND CACHING PROCESS
				if(entrie.orientation.contains("P")) {
					// Orientation may hold both "P" and "L", in which case both images are
					// fetched.
					file = getFilePortrait();
					data.setFilePortrait(file);
				}

				if(entrie.orientation.contains("L")) {
					file = getFileLandscape();
					data.setFileLandscape(file);
				}
			}
			//CASE 2 : BANNER AD
			else if(entrie.campaignType.equals("banner")) {
				file = getFileBanner();
				data.setFileBanner(file);
			}

		}
		return null;

	}

	/**
	 * Reuses the cached file unless the entry's modificationDate is newer than the file, compared
	 * in whole seconds.
	 */
	private File getFilePortrait() {

		File file = null;
		String filename = "image-portrait-background";
		FCAdEntry entrie = data.getCurrentEntrie();
		file = getLocalFile(filename);

		if(file == null) {
			if(entrie.fileURL_Portrait != null) //if the local file is not defined, seek the online file
				file = this.downloadFile(data.getCurrentEntrie().fileURL_Portrait, filename);

		} else {
			//GET THE MODIFICATION DATE OF THE CACHED FILE
	
			long local_lastModified = file.lastModified() / 1000; //Converts to sec
			//GET THE LATEST MODIFICATION DATE OF THE ONLINE PICTURE
			long latest_lastModified = 0;
			SimpleDateFormat sDF = new SimpleDateFormat("yyyy-MM-dd HH:mm");

			try {
				// If the date is missing or does not parse, latest stays 0 and the cached file is kept.
				if(entrie.modificationDate != null)
					latest_lastModified = sDF.parse(entrie.modificationDate).getTime() / 1000; //Converts to sec
			} catch (ParseException e) {				 
				e.printStackTrace();
			}

			if( (latest_lastModified > local_lastModified) 
					&& (entrie.fileURL_Portrait != null)) {
				file = this.downloadFile(data.getCurrentEntrie().fileURL_Portrait, filename);
			}
			
		}  
			
		return file;
	}

	/**
	 * Same rule as the portrait file, but both times are compared in milliseconds.
	 */
	private File getFileLandscape() {

		File file = null;
		String filename = "image-landscape-background";
		FCAdEntry entrie = data.getCurrentEntrie();
		file = getLocalFile(filename);

		if(file == null) {

			if(entrie.fileURL_Landscape != null) //if the local file is not defined, seek the online file
				file = this.downloadFile(data.getCurrentEntrie().fileURL_Landscape, filename);
		}
		else {
			long local_lastModified = file.lastModified();
			long latest_lastModified = 0;
			SimpleDateFormat sDF = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			
			try {
				if(entrie.modificationDate != null)
					latest_lastModified = sDF.parse(entrie.modificationDate).getTime();
	

			} catch (ParseException e) {
				 
				e.printStackTrace();
			}
			
			if( (latest_lastModified > local_lastModified ) 
					&& (entrie.fileURL_Landscape != null)) {
				file = this.downloadFile(data.getCurrentEntrie().fileURL_Landscape, filename);
			}
		}

		return file;
	}



	private File getFileBanner() {

		File file = null;
		String filename = "image-banner-background";
		FCAdEntry entrie = data.getCurrentEntrie();
		file = getLocalFile(filename);

		if(file == null) {

			if(entrie.fileURL_banner != null) //if the local file is not defined, seek the online file
				file = this.downloadFile(data.getCurrentEntrie().fileURL_banner, filename);


		} else {

			//GET THE MODIFICATION DATE OF THE CACHED FILE
			long local_lastModified = file.lastModified() / 1000; //Converts to sec;
			//GET THE LATEST MODIFICATION DATE OF THE ONLINE PICTURE
			long latest_lastModified = 0;
			SimpleDateFormat sDF = new SimpleDateFormat("yyyy-MM-dd HH:mm");

			try {
				if(entrie.modificationDate != null)
					latest_lastModified = sDF.parse(entrie.modificationDate).getTime() / 1000; //Converts to sec


			} catch (ParseException e) {
				 
				e.printStackTrace();
			}

			if( (latest_lastModified > local_lastModified) 
					&& (entrie.fileURL_banner != null))
				file = this.downloadFile(data.getCurrentEntrie().fileURL_banner, filename);

		}

		return file;

	}



	/**
	 * Path is <external storage>/Android/data/<package>/fcad/<adId>/<filename>.jpg; returns null
	 * if absent or a directory.
	 */
	private File getLocalFile(String filename) {		

		String extStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
		File file = null;
		String fullpath =  extStorageDirectory  + "/Android/data/" + FCAdObject.appPackage; 

		fullpath += ("/fcad" + "/" + AdId + "/"+
				filename)+".jpg";

		file = new File(fullpath);

		if(file.exists() && !file.isDirectory()) {

			return file;
		} else {
			return null;
		}



	}


	/**
	 * Writes into the same path getLocalFile reads, overwriting any earlier file.
	 */
	private File downloadFile(String fileURL, String filename) {
		HttpURLConnection urlConnection = null;

		String extStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
		File file = null;

		
		String fullpath =  extStorageDirectory  + "/Android/data/" + FCAdObject.appPackage; 

		fullpath += ("/fcad" + "/" + AdId + "/");
			file = new File(fullpath);
			file.mkdirs();

			filename += ".jpg";
			File outputFile = new File(file, filename);
		
	

		InputStream inputStream = null;
		OutputStream output = null;
		try {
			URL url = new URL(fileURL);
			urlConnection = (HttpURLConnection) url.openConnection();
			
			urlConnection.connect();
			
			urlConnection.getContentLength();

			// download the file
			inputStream = urlConnection.getInputStream();
			output = new FileOutputStream(outputFile);

			byte[] data = new byte[4096];
			int count;
			// Copies 4096 bytes at a time; on cancel it returns null and leaves a partial file.
			while ((count = inputStream.read(data)) != -1) {
				// allow canceling
				if (isCancelled()) {
					inputStream.close();
					return null;
				}

				output.write(data, 0, count);

			}
		} catch (Exception e) {
			// On error the partial file is removed and null is returned.
			outputFile.delete();
			Log.e("FCAD DOWNLOAD", e.getMessage());
			return null;
		} finally {
			try {
				if (output != null)
					output.close();
				if (inputStream != null)
					inputStream.close();
			} catch (IOException ignored) {
			}

			if (urlConnection != null)
				urlConnection.disconnect();
		}
		// Returned only when the download completed without error.
		return outputFile;
	}

	@Override
	protected void onPostExecute(Void values) {
		super.onPostExecute(values);


		// Runs after the download, whether or not each file was fetched.
		if(listener != null)
			listener.OnUpdateEnd();
	}

	public interface OnUpdateListener {
		public void OnUpdateEnd();
	}

	
}

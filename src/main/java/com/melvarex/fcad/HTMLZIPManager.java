/*
 * Downloads an HTML interstitial packaged as a ZIP and unpacks it for display. The constructor
 * picks an orientation-specific ZIP file and index.html path under the static UNZIP_LOCATION,
 * which must be assigned first. When the task is executed, the download runs in the background,
 * and onPostExecute then starts an UnZipper with this object registered as its observer. update()
 * deletes the ZIP and hands the index.html file to the callback, which must already be set.
 * checkIfZipFileIsOnDevice lets callers skip the download when the page is already unpacked.
 */
package com.melvarex.fcad;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

public class HTMLZIPManager extends AsyncTask<Void, String, String> implements Observer{
	public interface HTMLZIPManagerCallback{
		public void onHTMLInterstitialDecompressed(File indexFile);
	}
	
	private Context context;
	private String zipFileUrl = "";
	private File zipFile = null;
	private File indexFile = null;
	private HTMLZIPManagerCallback hManagerCallback;
	private boolean deviceIsInPortraitMode = true;
	private String decompressedHTMLFilePath = "";
	public static String UNZIP_LOCATION;
	
	public HTMLZIPManager(Context _context, String _zipFileUrl, boolean _deviceIsInPortraitMode)
	{
		this.context = _context;
		this.zipFileUrl = _zipFileUrl;
		this.deviceIsInPortraitMode = _deviceIsInPortraitMode;
		
		// Portrait and landscape use separate names, so both creatives can coexist. For example,
		// portrait gives UNZIP_LOCATION/zipForAd_portrait.zip and
		// UNZIP_LOCATION/Portrait/zipForAd/index.html.
		if(this.deviceIsInPortraitMode)
		{
			this.zipFile = new File(UNZIP_LOCATION, "zipForAd_portrait.zip");
			this.decompressedHTMLFilePath = UNZIP_LOCATION + "/Portrait/zipForAd";
		}
		else //Landscape mode
		{
			this.zipFile = new File(UNZIP_LOCATION, "zipForAd_landscape.zip");
			this.decompressedHTMLFilePath = UNZIP_LOCATION + "/Landscape/zipForAd";
		}
		
		this.indexFile = new File(this.decompressedHTMLFilePath, "index.html");
	}
	
	public void setHTMLZIPManagerCallback(HTMLZIPManagerCallback _hManagerCallback)
	{
		this.hManagerCallback = _hManagerCallback;
	}
	
	@Override
	protected String doInBackground(Void... arg0)
	{
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the download proceeds with the screen
        // off. The finally block releases it on every exit path.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
             getClass().getName());
        wl.acquire();

        HttpURLConnection connection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(this.zipFileUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            //Check for safety that the server returned HTTP OK.
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();

            //Download the file.
            is = connection.getInputStream();
            
            //Save the ZIP file
            this.zipFile.getParentFile().mkdirs();
            // Any earlier ZIP for the same orientation is overwritten.
            fos = new FileOutputStream(this.zipFile);
            byte[] data = new byte[4096];
            int count;
            // Only count bytes are written, because the final read may fill the buffer only
            // partly.
            while ((count = is.read(data)) != -1)
                fos.write(data, 0, count);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Failures are returned as text instead of thrown. Any non-null result makes
            // onPostExecute skip unzipping, and no callback fires.
            return e.toString();
        }
        finally {
            try {
                if (fos != null)
                    fos.close();
                if (is != null)
                    is.close();
            }
            catch (IOException e) { e.printStackTrace(); }

            if (connection != null)
                connection.disconnect();

            wl.release();
        }
        
        // Null signals success to onPostExecute.
        return null;
	}
	
	@Override
	protected void onPostExecute(String _errorMessage)
	{
		if(_errorMessage == null) // if there is no error
		{
            String destinationFolder = UNZIP_LOCATION + "/";
            
            // From here on, getDecompressedHTMLFilePath returns the orientation folder instead of
            // the zipForAd subfolder set in the constructor.
            if(this.deviceIsInPortraitMode)
            	this.decompressedHTMLFilePath = UNZIP_LOCATION + "/Portrait";
            else
            	this.decompressedHTMLFilePath = UNZIP_LOCATION + "/Landscape";
            
        	UnZipper zipper = new UnZipper(this.zipFile.getName(), destinationFolder, this.decompressedHTMLFilePath);
			// The observer is registered before unzip() so the completion notification reaches
			// update().
			zipper.addObserver(this);
			zipper.unzip();
		}
	}
	
	public String getDecompressedHTMLFilePath()
	{
		return this.decompressedHTMLFilePath;
	}
	
	/**
	 * Check if the html interstitial is already decompressed on the device
	 * 
	 * @return true if the index.html file of the interstitial exists
	 */
	public boolean checkIfZipFileIsOnDevice()
	{		
		// Only index.html is checked, so a partly unpacked folder that contains it still counts as
		// present.
		if (this.indexFile.exists())
			return true;
		else
			return false;
	}

	@Override
	public void update(Observable observable, Object data) {
		// The downloaded archive is removed once unpacked, keeping only the extracted files.
		if(this.zipFile.exists())
			this.zipFile.delete();
		
		this.hManagerCallback.onHTMLInterstitialDecompressed(indexFile);
	}
}

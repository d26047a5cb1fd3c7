/*
 * Fetches one photo from the server in the background and writes it to app storage. doInBackground
 * builds a download_image request for the first uuid given, and sendData posts it, then streams
 * the reply bytes into AlveTraPhoto/<uuid>.jpg under the files directory. setContext must be
 * called before execute, because the context supplies that directory. Failures are only logged or
 * printed, and the task result is always null.
 */
package com.alvetra.exchange;

import android.content.Context;
import android.os.AsyncTask;

import com.alvetra.ActivityLessons;
import com.alvetra.utils.FileLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class DownloadFileFromURL extends AsyncTask<String, String, String> {

	private Context context;
	
    /**
     * Before starting background thread
     * */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Downloading file in background thread
     * */
    @Override
    protected String doInBackground(String... photoUuids) {
        try {
    		// Only photoUuids[0] is used, and calling execute with no arguments throws here into
    		// the catch below. The file name is built as photo/<uuid>.jpg, so uuid abc requests
    		// photo/abc.jpg.
    		JSONObject data = new JSONObject();
    		data.put("imei", "");
    		data.put("device_name", "");
    		data.put("type", "download_image");
			data.put("file_name", "photo/" + photoUuids[0] + ".jpg" );
								
			JSONObject json = new JSONObject();
			json.put("data", data);

        	sendData(json.toString(), true, photoUuids[0]);
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String file_url) {

    }
    
    /**
     * Returns an empty string after saving an image or on any exception, because response is set
     * only when the reply is read as text.
     */
    private String sendData(String jsonStr, boolean isSaveImage, String photoUuid) {
        
		String response = "";
        FileLog.d("------------------------");
        FileLog.d(" send: " + jsonStr);
        
        try {
			URL url = new URL(ActivityLessons.strURL);
			URLConnection conn = url.openConnection();
			
			// Output must be enabled before getOutputStream is called; for an HTTP URL this makes
			// the request a POST.
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			
			// The body is one form-encoded field, json=<encoded text>, so a payload that starts
			// with {"data" goes out as json=%7B%22data%22.
			String data = URLEncoder.encode("json", "UTF-8") + "=" + URLEncoder.encode(jsonStr, "UTF-8");
			
			wr.write( data );
			wr.flush();
	
			if ( isSaveImage ) {			
			    File root = context.getFilesDir();
		        File imageDirFile = new File(root,  "AlveTraPhoto" );
		        // The .nomedia marker is created only when this call makes the folder; a folder
		        // that already exists is left as it is.
		        if (!imageDirFile.exists()) {
		            if (!imageDirFile.mkdirs()) {
		            	FileLog.e("Problem creating Image folder");
		            } else {
		                File noMediaList = new File(imageDirFile + File.separator + ".nomedia");		 		 
		                if (!noMediaList.exists()) {
		                    noMediaList.createNewFile();
		                }
		            }
		        }
	            InputStream in = conn.getInputStream();
	            DataInputStream dis = new DataInputStream(in);
	            int    len;
	            byte[] buffer = new byte[1024];
	            File imageFile = new File(imageDirFile, photoUuid + ".jpg");
	            
	            FileOutputStream fos = new FileOutputStream(imageFile);
	            try {
	                // Copies in 1024-byte chunks until read returns -1 at the end of the stream,
	                // overwriting any earlier file with the same name.
	                while ((len = dis.read(buffer)) > 0) {
	                	fos.write(buffer, 0, len);
	                }
	            } catch (IOException e) {
	                // A download cut off partway leaves no part of a photo behind
	                imageFile.delete();
	                throw e;
	            } finally {
	                fos.close();
	                dis.close();
	                wr.close();
	            }
	            FileLog.d("save file: " + photoUuid + ".jpg");
			} else {	 		
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		
		        StringBuffer buffer = new StringBuffer();
		        String line;
		        while ( (line = rd.readLine()) != null )
		        	buffer.append(line);
		        response = buffer.toString();
		        
		        FileLog.d(" response: " + response );
	
				wr.close();
				rd.close();
			}
		} catch (Exception e) {
			FileLog.e(e.getMessage());
		} 
		
        return response;
    }

	public void setContext(Context context) {
		this.context = context;
	}	
}

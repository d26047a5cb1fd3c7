/*
 * Pulls lesson and word updates from the server in pages and stores them locally. performExchange
 * sends the last stored change time and asks runExchange for one page after another, stepping the
 * offset by 100, until a page comes back short, empty or unreadable. It then saves the newest
 * date_change it saw as the new last change time. The field newTimeReceiveData is shared by every
 * page of one run and is reset when the run starts.
 */
package com.alvetra.exchange;

import android.content.Context;

import com.alvetra.ActivityLessons;
import com.alvetra.data.Config;
import com.alvetra.data.SchemaHelper;
import com.alvetra.data.Word;
import com.alvetra.utils.FileLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncTask implements Runnable {
	
	/**
	 * Taken from ActivityLessons once, when the task object is built, so every run of this task
	 * uses that same helper.
	 */
	private SchemaHelper dbConnector = ActivityLessons.getDb();
    private Context mContext;
    private String newTimeReceiveData = "";
    
    public SyncTask( Context context ) {
    	mContext = context;
    }
    
	@Override
	public void run() {
		performExchange();
	}
	
	public void performExchange() {
		
		String lastTimeCheckUpdate = dbConnector.getConfig().getLastTimeChange();
		// Reset so that a value from an earlier run cannot be saved again when this run finds
		// nothing newer.
		newTimeReceiveData = "";
		
		// A ten-character value is taken as a bare date and gets a midnight time, so the server
		// always receives a full date and time.
		if ( lastTimeCheckUpdate.length() == 10 ) { 
			lastTimeCheckUpdate += " " + "00:00:00";
		}

		int lastId = 0;
		try {
			// Offsets run 0, 100, 200 and so on; this step matches the 100-record threshold that
			// ends runExchange.
			while ( runExchange(lastId, lastTimeCheckUpdate) ) {				
				lastId += 100;
			}
		   // The last change time moves forward only when some record carried a date_change. An
		   // exception in any page skips this step, so the next run asks again from the old time.
		   if ( !newTimeReceiveData.equals("") ) {
				Config config = dbConnector.getConfig();
				config.setLastTimeChange( newTimeReceiveData );
				dbConnector.save( config );		   
		   }
		} catch ( Exception e ) {
			e.printStackTrace();
			FileLog.e(e.getMessage());
		} 
	}
		
	private boolean runExchange(int lastId, String lastTimeCheckUpdate) throws Exception {
		
		Config config = dbConnector.getConfig();

		JSONObject data = new JSONObject();
		data.put("last_time_receive_data", lastTimeCheckUpdate);
		data.put("last_id", lastId);
		// The user uuid is sent in the imei field and the points as a string; course_uuid is sent
		// empty whatever the config holds.
		data.put("imei", config.getUserUuid());
		data.put("device_name", "test");
		data.put("user_name", config.getUserName());
		data.put("points", String.valueOf(config.getPoints()) );
		data.put("type", "to_android");
		data.put("course_uuid", "");
		
		JSONObject json = new JSONObject();
		json.put("data", data);

		String jsonStr = json.toString();
		
		// sendData returns an empty string on any network or read error, and that ends paging here
		// without an exception.
		jsonStr = sendData(jsonStr, false, "");
		
		if ( jsonStr.equals("") )
			return false;
		
		JSONObject jsonResponse = null;
		try {
			jsonResponse = new JSONObject(jsonStr); 
		} catch ( Exception e ) {
			return false;
		}
		// A missing rating reads as 0 through optInt and overwrites the stored rating.
		config.setRating( jsonResponse.optInt("rating"));
		String userName = jsonResponse.optString("user_name");
		
		// The server's name is used only while the local name is empty; a name already set locally
		// is kept.
		if (config.getUserName().equals(""))
			config.setUserName(userName);
		
		dbConnector.save(config);
		
		String lessonName, lessonUuid, parentLesson, dateChange;
		int level, positionNumber;

		JSONArray lessonJSONArray = jsonResponse.optJSONArray("lessons");

		// Unlike the words array, the lessons array must be present: when it is missing,
		// optJSONArray gives null, this call throws, and the catch in performExchange ends the
		// run.
		int recordCount = lessonJSONArray.length();
		
		for ( int i=0; i < recordCount; i++ ) {
			
			JSONObject lessonObject = lessonJSONArray.getJSONObject(i);
			
			lessonName = lessonObject.optString("name");
			lessonUuid = lessonObject.optString("uuid");
			parentLesson = lessonObject.optString("parent_uuid");
			dateChange = lessonObject.optString("date_change");
			level = lessonObject.optInt("level");
			positionNumber = lessonObject.optInt("position_number");
			
			dbConnector.updateLesson(lessonUuid, lessonName, parentLesson, 
					level, positionNumber, "");

			// The date_change strings are compared as text, which follows time order only when all
			// of them share one fixed-width layout, so 09:30:00 sorts before 12:00:00.
			if ( dateChange.compareTo(newTimeReceiveData) > 0 )
				newTimeReceiveData = dateChange;
		}
		
		JSONArray wordArray = jsonResponse.optJSONArray("words");
		if ( wordArray != null ) {			
			// Words add to the same count as lessons, so 60 lessons plus 40 words make 100 and
			// cause another page to be requested.
			recordCount += wordArray.length();
			
			String wordUuid, nameEn, nameUa, nameRu, sentenceEn, sentenceUa;
			int positionNumber1, isWord = 0;				
			for ( int i=0; i < wordArray.length(); i++ ) {
				
				JSONObject wordObject = wordArray.getJSONObject(i);
				
				wordUuid = wordObject.optString("uuid");
				lessonUuid = wordObject.optString("lesson_uuid");
				nameEn = wordObject.optString("name_en");
				nameUa = wordObject.optString("name_ua");
				nameRu = wordObject.optString("name_ru");
				dateChange = wordObject.optString("date_change");
				positionNumber1 = wordObject.optInt("position_number");
				sentenceEn = wordObject.optString("sentence_en");
				sentenceUa = wordObject.optString("sentence_ua");
				isWord = wordObject.optInt("is_word");
	
				Word word = dbConnector.getWordByUuid(wordUuid);
				
				// A new word starts with its library and done flags at 0; an existing word keeps
				// both flags from its stored copy while every server field is replaced.
				if ( word == null ) {
					word = new Word(wordUuid, lessonUuid, positionNumber1, nameUa, nameEn, nameRu, sentenceUa, sentenceEn, isWord, 0, 0);
				} else {
					word = new Word(wordUuid, lessonUuid, positionNumber1, nameUa, nameEn, nameRu, sentenceUa, sentenceEn, isWord, word.getIsInLibrary(), word.getIsDone());
				}				
				dbConnector.save(word);
				
				if ( dateChange.compareTo(newTimeReceiveData) > 0 )
					newTimeReceiveData = dateChange;
			} 
		}

		// a full page of 100 records means more data may be waiting on the server
		return recordCount >= 100;
	}

    private String sendData(String jsonStr, boolean isSaveImage, String photoUuid) {
        
		String response = "";
        FileLog.d("------------------------");
        FileLog.d(" send: " + jsonStr);
        
        try {
			URL url = new URL(ActivityLessons.strURL);
			URLConnection conn = url.openConnection();
			
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			
			String data = URLEncoder.encode("json", "UTF-8") + "=" + URLEncoder.encode(jsonStr, "UTF-8");
			
			wr.write( data );
			wr.flush();
	
			if ( isSaveImage ) {			
			    File root = mContext.getFilesDir();
		        File imageDirFile = new File(root,  "AlveTraPhoto" );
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
	            while ((len = dis.read(buffer)) > 0) {
	            	fos.write(buffer, 0, len);
	            }
			} else {	 		
				// Lines are joined with no separator, which leaves the JSON intact because line
				// breaks between its tokens are only whitespace.
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				try {
		        StringBuffer buffer = new StringBuffer();
		        String line;
		        while ( (line = rd.readLine()) != null )
		        	buffer.append(line);
		        // response is set only after the whole reply has been read, so a failure partway
		        // through still returns an empty string.
		        response = buffer.toString();
		        
		        FileLog.d(" response: " + response );
				} finally {
					wr.close();
					rd.close();
				}
			}
		} catch (Exception e) {
			FileLog.e(e.getMessage());
		} 
		
        return response;
    }

}

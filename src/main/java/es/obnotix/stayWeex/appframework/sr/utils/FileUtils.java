/*
 * Saves a JavaScript bundle string to a private app file, and records a presence flag and its
 * file: URL in the UtilsSr.S_BUNDLE_JS preferences. loadBundlePath later returns that URL only
 * while the flag passes UtilsSr.checkStr. Every use of UtilsSr.shared_bundle_js here is preceded
 * by UtilsSr.openShared with S_BUNDLE_JS. readFileAsString and convertStreamToString read a whole
 * file into one string.
 */
package es.obnotix.stayWeex.appframework.sr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {
	
	
		
		/**
		 * All exceptions are swallowed, so the caller gets no sign of failure.
		 */
		public static void saveBundleJs(Context context, String bundleJs){
			try {
				Log.i("STAY_NATIVE", "-----SAVING BUNDLEJS....------" );
				// Marks the bundle as present and records its file URL before the file is written;
				// saveBundleJsToFile clears the flag again when the write fails.
				UtilsSr.openShared(context, UtilsSr.S_BUNDLE_JS);
				SharedPreferences.Editor editor = UtilsSr.shared_bundle_js.edit();
				editor.putString("HAS_ANDROID_LOCAL_BUNDLE_JS", "1");
				// The URL matches the name passed to openFileOutput, for example a files dir of
				// /x/files gives "file:/x/files/ANDROID_LOCAL_BUNDLE_JS_WEEX_STAY".
				editor.putString("ANDROID_LOCAL_BUNDLE_JS_URL_LOCAL", "file:"+context.getFilesDir().getAbsolutePath()+"/ANDROID_LOCAL_BUNDLE_JS_WEEX_STAY");
				editor.commit();
				Log.i("STAY_NATIVE", "------SAVED BUNDLEJS in shared------: " );
				
				saveBundleJsToFile(context, bundleJs);
				
			} catch (Exception e) {
			}
		}
		
		/**
		 * When called on its own, it writes the file without setting the flag or the URL.
		 */
		public static void saveBundleJsToFile(Context context, String bundleJs){
			try {
				// MODE_PRIVATE replaces any previous bundle rather than appending to it. getBytes
				// uses the platform default charset, which is UTF-8 on Android.
				Log.i("STAY_NATIVE", "-----SAVING BUNDLEJS in file....------" );
				
				// Create a file in the internal structure of the application; it is closed whether or not
				// the write succeeds
				try (FileOutputStream fos = context.openFileOutput("ANDROID_LOCAL_BUNDLE_JS_WEEX_STAY", context.MODE_PRIVATE)) {
					// Add the data to the file
					fos.write(bundleJs.getBytes());
					Log.i("STAY_NATIVE", "------SAVED BUNDLEJS in outputStream------" );
					
				} catch (Exception e) {
					e.printStackTrace();
					// A missing or partial file is no bundle to load.
					UtilsSr.openShared(context, UtilsSr.S_BUNDLE_JS);
					UtilsSr.shared_bundle_js.edit().putString("HAS_ANDROID_LOCAL_BUNDLE_JS", "").commit();
				}

				// Logged even when the write failed.
				Log.i("STAY_NATIVE", "------SAVED BUNDLEJS in file------" );
				
				
			} catch (Exception e) {
			}
		}


		/**
		 * Returns the stored URL, or "" if none is stored, when the flag passes checkStr. Returns
		 * null when the flag fails or an exception occurs.
		 */
		public static String loadBundlePath(Context context){
			String result = null;
			try {
				Log.i("STAY_NATIVE", "-----LOADING BUNDLEJS....------" );
				UtilsSr.openShared(context, UtilsSr.S_BUNDLE_JS);
				
				String hasBundle = UtilsSr.shared_bundle_js.getString("HAS_ANDROID_LOCAL_BUNDLE_JS", "");
				Log.i("STAY_NATIVE", "-----LOADING BUNDLEJS  hasBundle------: "+ hasBundle);
				
				if(UtilsSr.checkStr(hasBundle)){
					return UtilsSr.shared_bundle_js.getString("ANDROID_LOCAL_BUNDLE_JS_URL_LOCAL", "");
				} else {
					Log.i("STAY_NATIVE", "-----ERROR LOADING BUNDLEJS, no bundle------" );
				}
				
			} catch (Exception e) {
				Log.i("STAY_NATIVE", "-----ERROR LOADING BUNDLEJS------" );
			}
			
			return result;
		}
		
		
		/**
		 * Returns null when the file does not exist or reading fails. Otherwise it returns the
		 * normalized text from convertStreamToString.
		 */
		public static String readFileAsString(String filePath){
			Log.i("STAY_NATIVE", "readFileAsString filePath : "+filePath );
			String result = null;
			
			 try{
				 
				
			        File fl = new File( filePath );
			        if(fl.exists()){
						Log.i("STAY_NATIVE", "readFileAsString exists" );

			        // If reading throws, the stream is closed and null is returned.
			        try (FileInputStream fin = new FileInputStream( fl )) {
			        result = convertStreamToString(fin);
			        }
			        } else {
						Log.i("STAY_NATIVE", "readFileAsString no exists" );
			        }
					if(UtilsSr.checkStr(result)){
						Log.i("STAY_NATIVE", "readFileAsString result length "+result.length() );
					} else {
						Log.i("STAY_NATIVE", "readFileAsString result empty " );
					}
				
			 } catch(Exception e){
				 e.printStackTrace();
			 }
			
			return result;
		}
		
		/**
		 * Every line, the last included, ends with "\n", so "a\r\nb" becomes "a\nb\n" and an empty
		 * stream gives "". Closing the reader also closes the stream it wraps. If readLine throws,
		 * the exception propagates before the close.
		 */
		public static String convertStreamToString(InputStream is) throws Exception {
		      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		      StringBuilder sb = new StringBuilder();
		      String line = null;
		      while ((line = reader.readLine()) != null) {
		        sb.append(line).append("\n");
		      }
		      reader.close();
		      return sb.toString();
		}
	
}

/*
 * Handles an activity opened from a push notification. It reads the push id, the JSON payload and
 * several string flags from the intent extras. A touched notification is forwarded to a live Weex
 * activity when one exists. Otherwise the payload is saved and the main activity is started. The
 * calling activity is finished in every case.
 */
package es.obnotix.stayWeex.appframework.sr.push;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import es.obnotix.stayWeex.appframework.commons.AbsWeexActivity;
import es.obnotix.stayWeex.appframework.sr.utils.Logger;
import es.obnotix.stayWeex.appframework.sr.utils.UtilsSr;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsMenuCode {

	/**
	 * A static method with the class's name, not a constructor. It is called with the activity
	 * that received the notification intent.
	 */
	public static void NotificationsMenuCode(Activity activity){
		Log.i("PUSH", "--------ONCREATE NOTIFICATION MEN---------------"); 
		         
		        	Bundle extras = activity.getIntent().getExtras();

					if(extras!=null && extras.size() != 0) {
				        Logger.debugSR1_Basic("PUSH", "NotificationsMenuCode extras: "+extras.toString());
						int idPush = -1;
				         // getInt returns 0 for a missing key, so an absent idPush gives 0. Only
				         // an explicit -1 keeps the value -1.
				         if(extras.getInt("idPush") != -1){
				        	 idPush = extras.getInt("idPush");
				         }
				         JSONObject notificationData = null;
				         if(extras.getString("notificationData") != null){
				        	 try {
								 // Malformed JSON is only printed, and notificationData stays
								 // null. That null is still passed on below.
								 notificationData = new JSONObject(extras.getString("notificationData"));
						    	 Logger.debugSR1_Basic("PUSH", "NotificationsMenuCode notificationData: "+notificationData.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
				         }
						 boolean isTouched = false;
				         // Only the exact value "pulsado" counts as a touch. Untouched
				         // notifications are not forwarded at all.
				         if(extras.getString("pulsado") !=null && extras.getString("pulsado").equals("pulsado")){
				        	 isTouched = true;
				         }
				         boolean isChat = false;
				         int code = 0;
				         // "inbox" is checked first, so if both flags are present isChat stays
				         // false. code itself is only logged.
				         if(extras.getString("inbox") !=null && extras.getString("inbox").equals("inbox")){
				        	 code = 1;
				         } else if (extras.getString("chat") !=null && extras.getString("chat").equals("chat")){
				        	 isChat = true;
				        	 code = 2;
						 }

							boolean isInBackground = false;
						 
							boolean existsWeexActivity = false;
							 if(FunctionsStateActivity.getAppBackground(activity)){
							  isInBackground = true;
							Logger.debugSR1_Full("PUSH", "ESTA EN BACKGROUND OR IS DEAD", "");
							} else {
								Logger.debugSR1_Full("PUSH", "NO ESTA EN BACKGROUND ", "");
							}

					existsWeexActivity = AbsWeexActivity.existsContextAbsWeexActivity() ;

					Log.i("PUSH","code: "+code+" touched: "+isTouched); 
						 Log.i("PUSH"," isInBackground: "+isInBackground+" existsWeexActivity: "+existsWeexActivity); 
						 Log.i("PUSH", "existsWeexActivity: "+existsWeexActivity);
						 if(isTouched){
										// This branch and the next one make the same call, so
										// forwarding depends only on existsWeexActivity.
										// isInBackground changes only the log line.
										if(isInBackground && existsWeexActivity){
											Logger.debugSR1_Basic("PUSH", "case TOUCHED isInBackground");

											AbsWeexActivity.sendPushToWeex(notificationData,idPush,true,isChat);
										} else {
											if(existsWeexActivity){
												Logger.debugSR1_Basic("PUSH", "case TOUCHED existsWeexActivity");

												AbsWeexActivity.sendPushToWeex(notificationData,idPush,true,isChat);
											} else {
												Logger.debugSR1_Basic("PUSH", "case TOUCHED open activity");

												// Builds {"notification": ..., "fromLaunch": true,
												// "isChat": ...}. org.json's put with a null value
												// removes the key, so a null payload leaves
												// "notification" out.
												JSONObject jsonLectura = new JSONObject();

												try {
													jsonLectura.put("notification", notificationData);

													jsonLectura.put("fromLaunch", true);


													jsonLectura.put("isChat", isChat);
												} catch (JSONException e) {
													e.printStackTrace();
												}
												Logger.debugSR1_Basic("PUSH", "registerForPushWithClosedAppWithCallback "+jsonLectura.toString());
												// Save the notification data for passing to the webview activity
												UtilsSr.setLastPushWithClosedApp(activity.getApplicationContext(), jsonLectura.toString());
												// The payload is saved before the main activity
												// starts, so that activity can read it.
												UtilsSr.startMainActivity(activity);
											}
										}
						 }
				         
					}
			      	// Runs even when the extras are null or empty.
			      	activity.finish();	
	}
	
}

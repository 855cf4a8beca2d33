/*
 * Keeps push registration state in the "APID_PUSH" preferences file and the notification icon
 * resource id in "USER_PREFERENCES". setRegistrationId stores the context in a static field, and
 * getRegistrationId and SaveIconId reuse it, so setRegistrationId must run before them.
 * checkPlayServices records a failure by writing the result code with an empty id while still
 * setting REGISTERED_PUSH to "true".
 */
package es.obnotix.stayWeex.appframework.sr.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import es.obnotix.stayWeex.appframework.sr.utils.Logger;

public class Gestion_Registro {

	/**
	 * Set by setRegistrationId; getRegistrationId and SaveIconId dereference it, so they throw or
	 * silently do nothing if it has never been set.
	 */
	public static Context context;
	public static String regid;
	static String SENDER_ID = "";
	
	  /*
     * Guarda en memoria el identificador de registro de la aplicacion.
     */
    public static void setRegistrationId(String regId,Context cn){
    	// The context is kept in a static field so that later no-argument calls can open
    	// preferences.
    	context = cn;
    	Logger.debugSR1_Full("PUSH", "el antes regId id es: "+regId, "");
    	try {
			SharedPreferences prefs = context.getSharedPreferences("APID_PUSH", Context.MODE_MULTI_PROCESS);
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putString("hola", "hola registrando");
		    editor.putString("APID_PUSH", regId);
		    editor.putString("APID_PUSH_RESPOKE", regId);
		    // Clearing the error code removes any failure code left by an earlier
		    // checkPlayServices call.
		    editor.putString("APID_ERROR_CODE", "");
		    editor.putString("REGISTERED_PUSH", "true");
	
		    // apply updates the in-memory preferences at once and writes to disk in the
		    // background, so a write failure is not reported here.
		    editor.apply();
    	} catch (Exception e) {
			Logger.debugSR1_Full("PUSH", "error registrando push: "+e.toString(), "");
		}
	}
	  
	/*
     * Devuelve el identificador de registro, si lo hay, sino devuelve vacio. 
     */
    public static String getRegistrationId()
    {
    	SharedPreferences prefs = context.getSharedPreferences("APID_PUSH", Context.MODE_MULTI_PROCESS);
		// The flag is the string "true", not a boolean. A missing key yields "false" and so an
		// empty result. After a Play Services failure the flag is "true" but APID_PUSH is "", so
		// "" is returned here as well.
		String registered = prefs.getString("REGISTERED_PUSH", "false");
		if(registered.equals("true")){
			Logger.debugSR1_Full("PUSH", "TENEMOS EL APID PUSH y el id es: "+prefs.getString("APID_PUSH", ""), "");
			return prefs.getString("APID_PUSH", "");
		} else {
			return "";
		}
    }
	
	/*
     * Devuelve el codigo de version de la aplicacion.
     */
    private static int getAppVersion(Context context) {
    	try {
    		// Reads the version code of this app's own package. NameNotFoundException is rethrown
    		// as an unchecked exception.
    		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    		return packageInfo.versionCode;
    	} catch (PackageManager.NameNotFoundException nnfe) {
    		throw new RuntimeException("Error al obtener version: " + nnfe);
    		}
    	}
    
    public static void SaveIconId(){
    	try{
	    	SharedPreferences mPrefs = context.getSharedPreferences("USER_PREFERENCES", Context.MODE_MULTI_PROCESS);
	        SharedPreferences.Editor editor = mPrefs.edit();
	        String PACKAGE_NAME = context.getPackageName();
	        // getIdentifier returns 0 when there is no drawable named "notification".
	        // PushManager.generaIcon treats 0 as no stored logo.
	        editor.putInt("NAME_NOTIFICATION_LOGO_SHARE", context.getResources().getIdentifier("notification", "drawable", PACKAGE_NAME));
	        // commit writes synchronously, so the read in the log line below sees the new value.
	        editor.commit();
	        Logger.debugSR1_Full("PUSH", "CONTENIDO GUARDADO ICON: "+mPrefs.getInt("NAME_NOTIFICATION_LOGO_SHARE", 0), "");
    	} catch (Exception e) {
		}
    }
    
    /**
     * Overwrites the stored id with regId, which is "" from checkPlayServices, and marks the state
     * as registered. getRegistrationId then returns "".
     */
    private static void setRegistrationErrorCode(Context context, String regId,String codigo) {
    	Logger.debugSR1_Full("PUSH", "error code es: "+regId, "");
        SharedPreferences prefs = context.getSharedPreferences("APID_PUSH", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("APID_PUSH", regId);
        editor.putString("APID_ERROR_CODE", codigo);
        editor.putString("REGISTERED_PUSH", "true");
               
        editor.commit();
  
	}

    public static boolean checkPlayServices(Context context) {
    	try{
	       int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	       // Any result other than SUCCESS is stored as its decimal string, for example 2 becomes
	       // "2".
	       if (resultCode != ConnectionResult.SUCCESS) {
	    	   setRegistrationErrorCode(context, "", String.valueOf(  resultCode  ));
	               return false;
	           }
	           return true;
    	} catch (Exception e) {
    		// An exception reports the services as unavailable without recording any error code.
    		return false;
		}
	}
}

/*
 * Builds the large notification icon from the drawable id that Gestion_Registro.SaveIconId stores
 * in "USER_PREFERENCES". It scales the image to the platform's large-icon size. The result is
 * cached in a static field for the life of the process. When scaling fails it falls back to the
 * unscaled image, and it returns null when every attempt throws.
 */
package es.obnotix.stayWeex.appframework.sr.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import es.obnotix.stayWeex.R;
import es.obnotix.stayWeex.appframework.sr.utils.Logger;

public class PushManager {

	public static String EXTRA_NOTIFICATION_ID="notification_id";
	public static String EXTRA_ALERT="message";
	
	public static Bitmap notificationBitmap;
	public static String PROVIDER_FIELD = "provider";
	public static String PROVIDER_STAY = "Stay";
	
	public static Bitmap generaIcon(Context context,int idPush){
		// After the first non-null result, preferences are no longer read, so a changed stored id
		// has no effect until the process restarts.
		if(notificationBitmap !=null){
			return notificationBitmap;
		}
		SharedPreferences sp = context.getSharedPreferences("USER_PREFERENCES", Context.MODE_MULTI_PROCESS);
		// 0 is the default when SaveIconId never ran or found no drawable.
		int resourceLogo = sp.getInt("NAME_NOTIFICATION_LOGO_SHARE",0);

		if(resourceLogo != 0){
			try {
				// If decoding yields null, scaling throws, the inner catch stores null, and null
				// is returned without trying the drawable path.
				Bitmap bitmapOrg = BitmapFactory.decodeResource(context.getResources(),resourceLogo);
				
					Logger.debugSR1_Full("PUSH", "CREAR EL BITMAP bitmap es: "+bitmapOrg, "");
					Resources res = context.getResources();
					// getDimension returns pixels as a float, which the cast truncates, for
					// example 128.6 becomes 128.
					int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
					int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
					try{
						// The image is stretched to exactly width by height without keeping its
						// aspect ratio. Passing false turns off filtering.
						notificationBitmap = Bitmap.createScaledBitmap(bitmapOrg, width, height, false);

					} catch (Exception e) {
						Logger.debugSR1_Full("PUSH", "ERROR AL CREAR EL BITMAP", "");
						notificationBitmap = bitmapOrg;
					}
					return notificationBitmap;

				} catch (Exception e2) {
					e2.printStackTrace();
					try {
						// Non-bitmap drawables fail the cast. That exception is swallowed, and
						// control moves on to the final block.
						Drawable drawFull  = context.getResources().getDrawable(resourceLogo);
						notificationBitmap = ((BitmapDrawable)drawFull).getBitmap();
						return notificationBitmap;
					} catch (Exception e4) {
					}
					
				}
			}
					// Fallback when no logo is stored or the stored one could not be loaded
					try {
						Bitmap bitmapOrg = BitmapFactory.decodeResource(context.getResources(),resourceLogo);
						Resources res = context.getResources();
						int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
						int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
						
						try{
							notificationBitmap = Bitmap.createScaledBitmap(bitmapOrg, width, height, false);

						} catch (Exception e) {
							Logger.debugSR1_Full("PUSH", "ERROR AL CREAR EL BITMAP", "");
							notificationBitmap = bitmapOrg;
						}
						return notificationBitmap;
						
					} catch (Exception e1) {
						e1.printStackTrace();
						try {
							// Last attempt, unscaled.
							notificationBitmap = BitmapFactory.decodeResource(context.getResources(),resourceLogo);
							return notificationBitmap;
							
						} catch (Exception e2) {
							// Callers must handle a null icon.
							return null;
						}
					
					}
	}
	
}

package es.obnotix.stayWeex.appframework.sr.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import es.obnotix.stayWeex.R;
import es.obnotix.stayWeex.appframework.sr.utils.Logger;

/**
 * Receives the push intent (com.google.android.c2dm.intent.RECEIVE) and passes it to
 * Gestion_Push with the app's notification icon and name.
 */
public class IntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every received intent is handled the same way; the action is only logged.
        Logger.debugSR1_Basic("PUSH", "IntentReceiver action: " + intent.getAction());
        // Stores the id of the "notification" drawable that generaIcon reads.
        Gestion_Registro.SaveIconId();
        // The empty string and the icon from generaIcon are passed to Redirigir as they are.
        Gestion_Push.Redirigir(intent, context, R.drawable.notification, context.getString(R.string.app_name), "", PushManager.generaIcon(context, 0));
    }
}

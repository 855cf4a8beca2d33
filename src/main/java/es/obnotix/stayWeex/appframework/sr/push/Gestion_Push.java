/*
 * Turns an incoming push Intent into a silent drop, a hand-off to the running weex activity, a
 * system notification, or a hand-off plus a notification. Redirigir copies every extra into a JSON
 * object as strings and returns early for silent pushes. It rewrites Twilio chat pushes into a
 * message/establishment/channel form and builds a notification on the default_stay channel. It
 * then asks receivedPushAction, which uses FunctionsStateActivity and AbsWeexActivity to decide
 * whether weex receives the payload and whether the notification is still posted. Tapping the
 * notification opens NotificationsMenu with the payload and push id as extras.
 */
package es.obnotix.stayWeex.appframework.sr.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import es.obnotix.stayWeex.appframework.commons.AbsWeexActivity;
import es.obnotix.stayWeex.appframework.sr.utils.Logger;
import es.obnotix.stayWeex.appframework.sr.utils.UtilsSr;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Gestion_Push {

    //Listener para las notificaciones push
    static Interface_Push interface_Push;
    /**
     * Static state shared by every caller; setListenerPush and setActivity overwrite any earlier
     * value.
     */
    static String activity;
    private final static String logTag = "IntentReceiver";

    private final static String PREFERENCIES_NOTIFICATIONS = "notifications";

    public static String getActivity() {
        return activity;
    }

    public static void setActivity(String activity) {
        Gestion_Push.activity = activity;
    }

    public static void setListenerPush(Interface_Push listener_push) {
        interface_Push = listener_push;
    }

    /**
     * Any exception inside is caught by the outer catch and only printed, so a push that fails
     * part way through produces no notification and does not propagate to the caller.
     */
    public static void Redirigir(Intent intent, Context context, int icono, String titulo, String descripcion, Bitmap imagen) {
        Logger.debugSR1_Full("PUSH", "---------------ONRECEIVE NEW*********---------------", "");
        Logger.debugSR1_Basic("PUSH", "Redirigir");
        Log.i("STAY_NATIVE", "-------------PUSH RECEIVED-------------");

        JSONObject jObjExtras = null;

        try {
            jObjExtras = new JSONObject();
            Logger.debugSR1_Basic("PUSH", "CHATBOT 1");

            // Each value is stored through toString(), so numbers and nested JSON arrive as
            // strings; a null extra value throws here and ends the whole method through the outer
            // catch.
            for (String key : intent.getExtras().keySet()) {
                Logger.debugSR1_Basic("EXTRAS PUSH", String.format("%s => %s", key, intent.getExtras().get(key).toString()));
                jObjExtras.put(key, intent.getExtras().get(key).toString());
            }


            //---- push Invisible ----
            boolean setUpdate = false;
            try {
                // A data-only push carries content-available as the string "1"; such pushes stop
                // here, with no notification and nothing sent to the weex activity.
                if (jObjExtras.has("content-available")) {
                    String updateStr = jObjExtras.getString("content-available");
                    Logger.debugSR1_Full("PUSH", "content-available push es: " + updateStr, "");
                    if (updateStr.equals("1")) {
                        setUpdate = true;
                        Logger.debugSR1_Full("PUSH", "ES UN PUSH INVISIBLE", "");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (setUpdate) {
                return;
            }

            boolean isTwilio = isTwilio(intent);


            try {
                Logger.debugSR1_Basic("PUSH", "Received push notification. Alert: " + intent.getStringExtra(PushManager.EXTRA_ALERT) + ".extras:" + intent.getExtras().toString());
                Logger.debugSR1_Basic("PUSH", "action: " + intent.getAction());
                int idPushToLog = intent.getIntExtra(PushManager.EXTRA_NOTIFICATION_ID, 0);
                Logger.debugSR1_Basic("PUSH", "idPush: " + idPushToLog);
            } catch (Exception e) {
                e.printStackTrace();
            }

            //twilio
            if (isTwilio) {
                // Fallback text used when twi_body is missing.
                String alert = "AGENT: new message";
                intent.setAction("CHATBOT");
                try {
                    alert = intent.getExtras().get("twi_body").toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int hotelID = 0;
                String channel = "";
                try {
                    // The Twilio "extra" field holds a JSON string; if it fails to parse or lacks
                    // establishment, hotelID stays 0 and channel stays empty, yet the message is
                    // still shown.
                    JSONObject JSON_push = new JSONObject(intent.getExtras().get("extra").toString());
                    Logger.debugSR1_Basic("PUSH", "CHATBOT 10: " + JSON_push);
                    hotelID = JSON_push.getInt("establishment");
                    if (JSON_push.has("channel")) {
                        channel = JSON_push.getString("channel");
                    }
                    jObjExtras.put("extra", JSON_push);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.debugSR1_Basic("PUSH", "CHATBOT 11: " + hotelID + " - " + alert + " - " + channel);


                // The values are written into both the JSON payload and the Intent, because the
                // notification text below reads the "message" extra from the Intent, not from the
                // JSON.
                jObjExtras.put("establishment", hotelID);
                if (UtilsSr.checkStr(channel)) {
                    jObjExtras.put("channel", channel);
                    intent.putExtra("channel", channel);
                }
                jObjExtras.put("message", alert);
                intent.putExtra("message", alert);
            }

            Logger.debugSR1_Basic("PUSH", "CHATBOT 2");

            NotificationCompat.Builder mBuilder;
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // API 26 and above need a channel; it is created once with high importance, and later
            // calls find it through getNotificationChannel. Below API 21 no color is set and the
            // priority is given explicitly.
            if (Build.VERSION.SDK_INT >= 26) {
                String CHANNEL_ID = "default_stay";// The id of the channel.
                NotificationChannel notificationChanne = mNotificationManager.getNotificationChannel(CHANNEL_ID);
                if (notificationChanne == null) {
                    CharSequence name = "Stay Channel";// The user-visible name of the channel.
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                    // Configure the notification channel.
                    mChannel.setLightColor(Color.GRAY);
                    mChannel.enableVibration(true);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
                // The content text is the Intent's "message" extra, which is set above only for
                // Twilio pushes; other pushes show whatever the sender put under that key.
                mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID).setAutoCancel(true).setContentTitle(titulo).setColor(Color.BLACK).setSmallIcon(icono).setContentText(intent.getExtras().getString("message"));
            } else if (Build.VERSION.SDK_INT < 21) {
                mBuilder = new NotificationCompat.Builder(context).setAutoCancel(true).setContentTitle(titulo).setSmallIcon(icono).setContentText(intent.getExtras().getString("message")).setPriority(Notification.PRIORITY_DEFAULT);
            } else {
                mBuilder = new NotificationCompat.Builder(context).setAutoCancel(true).setContentTitle(titulo).setColor(Color.BLACK).setSmallIcon(icono).setContentText(intent.getExtras().getString("message"));
            }

            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText("");
            mBuilder.setStyle(bigStyle);

            Logger.debugSR1_Basic("PUSH", "jsonExtras.toString(): " + jObjExtras.toString());

            // Default id, and also the fixed id for Twilio, so each new chat notification replaces
            // the previous one instead of stacking.
            int idPush = 1231;


            //json extras
            JSONObject JSON_home = new JSONObject();
            JSON_home.put("extra", jObjExtras);

            //id del push a partir de google.sent_time
            Long id_push = 0L;
            try {
                // If google.sent_time is missing or not numeric, the id stays 0.
                id_push = Long.parseLong(intent.getExtras().get("google.sent_time").toString());
            } catch (Exception e) {
                Logger.debugSR1_Basic("PUSH", "IDPUSH0 LONG no google.sent_time");
            }

            boolean showNotification = true;

            try {
                Logger.debugSR1_Basic("PUSH", "IDPUSH0 LONG google.sent_time: " + id_push);
                // intValue keeps only the low 32 bits. For example, 1700000000000 ms becomes
                // -807049216, and the sign flip below turns it into 807049216.
                int idPushInt = id_push.intValue();
                Logger.debugSR1_Basic("PUSH", "IDPUSH1 LONG: " + id_push + " INT: " + idPushInt);

                //CASO: al truncar a int puede quedar negativo
                if (idPushInt < 0) {
                    idPushInt = idPushInt * (-1);
                }

                Logger.debugSR1_Basic("PUSH", "IDPUSH2 LONG: " + id_push + " INT-1:" + idPushInt);

                //twilio usa siempre el mismo id
                if (isTwilio) {
                    idPush = 1231;
                } else {
                    idPush = idPushInt;
                }
                Logger.debugSR1_Basic("PUSH", "idPush: " + idPush);

                // If this throws, showNotification stays true, so the notification is still
                // posted.
                showNotification = receivedPushAction(JSON_home, idPush, context, isTwilio);
                Logger.debugSR1_Basic("PUSH", "-------showNotification changed to: " + showNotification);
            } catch (Exception e) {

            }
            Logger.debugSR1_Basic("PUSH", "-------showNotification------: " + showNotification);


            if (showNotification) {

                Intent notifyIntent = new Intent();
                notifyIntent.setClass(context, NotificationsMenu.class);

                Logger.debugSR1_Basic("PUSH", "PRE build notification");


                if (isTwilio) {
                    // Only the marker extra differs between the branches, "chat" for Twilio pushes
                    // and "inbox" for others; the JSON payload is the same.
                    notifyIntent.putExtra("notificationData", JSON_home.toString());
                    notifyIntent.putExtra("chat", "chat");
                } else {
                    notifyIntent.putExtra("notificationData", JSON_home.toString());
                    notifyIntent.putExtra("inbox", "inbox");
                }

                //id push
                notifyIntent.putExtra("idPush", idPush);

                notifyIntent.putExtra("pulsado", "pulsado");

                //acción única para que cada intent de notificación sea distinto
                notifyIntent.setAction(Long.toString(System.currentTimeMillis()));

                Logger.debugSR1_Basic("PUSH", "POST build notification");

                // PendingIntent matching ignores extras but compares actions, so the timestamp
                // action set above keeps FLAG_CANCEL_CURRENT from cancelling the PendingIntent of
                // an earlier notification that is still visible.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);

                // Posting with an id already on screen replaces that notification.
                mNotificationManager.notify(idPush, mBuilder.build());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Estudia el evento recibido para decidir si es necesario mostrar una notificación propia en el centro de notificaciones.
     * Si existe la activity weex se le envía el push.
     *
     * @param idPush
     * @return false: no se crea notificacion en el centro de notificaciones
     */

    public static boolean receivedPushAction(JSONObject JSON_home, int idPush, Context context, boolean isTwilio) {


        // getAppBackground returns false when no weex activity exists, so isInBackground being
        // true implies the activity was present at that check.
        boolean isInBackground = false;

        if (FunctionsStateActivity.getAppBackground(context)) {
            isInBackground = true;
            Logger.debugSR1_Full("PUSH", "ESTA EN BACKGROUND OR IS DEAD", "");
        } else {
            Logger.debugSR1_Full("PUSH", "NO ESTA EN BACKGROUND ", "");
            isInBackground = false;
        }

        boolean existsWeexActivity = AbsWeexActivity.existsContextAbsWeexActivity();

        Log.i("PUSH", "receivedPushAction isInBackground: " + isInBackground + " existsWeexActivity: " + existsWeexActivity);
        Log.i("PUSH", "receivedPushAction notificationData: " + JSON_home + " idPush: " + idPush);


        // In the background with the activity present, the payload goes to weex and the
        // notification is also posted. In the foreground, non-Twilio payloads go to weex and
        // Twilio ones are dropped, with no notification in either case. With no activity, only the
        // notification is posted.
        if (isInBackground && existsWeexActivity) {

            Logger.debugSR1_Basic("PUSH", "case RECEIVED isInBackground");

            AbsWeexActivity.sendPushToWeex(JSON_home, idPush, false, isTwilio);

            //forzamos true para que muestre la notificación
            return true;

        } else if (existsWeexActivity) {

            Logger.debugSR1_Basic("PUSH", "case RECEIVED existsWeexActivity");

            Logger.debugSR1_Basic("PUSH", "case RECEIVED isInBackground isTwilio: " + isTwilio);


            if (isTwilio) {
                return false;
            } else {
                AbsWeexActivity.sendPushToWeex(JSON_home, idPush, false, isTwilio);
                return false;
            }


        }

        //CASO: no existe la activity weex
        else {
            Logger.debugSR1_Basic("PUSH", "case RECEIVED open activity");

            return true;
        }

    }


    /**
     * Returns true only when twi_message_id exists and passes UtilsSr.checkStr; a missing extras
     * bundle or any exception yields false.
     */
    public static boolean isTwilio(Intent intent) {
        try {
            Object obj = intent.getExtras().get("twi_message_id");
            String twi_message_id = "";
            if (obj == null) {
                return false;
            } else {
                twi_message_id = obj.toString();
            }
            if (UtilsSr.checkStr(twi_message_id)) {
                Log.d("PUSH", "---------TWILIO MESSAGE-----------");
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }


}

/*
 * Shows or clears this app's status-bar notification through the system NotificationManager.
 * MostrarNotificacion posts one that reopens a given activity when tapped, and
 * QuitarNotificaciones removes every notification the app posted.
 */
package com.blogspot.solveno.easywalkietalkie.free;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class Notificaciones {
    public static void MostrarNotificacion(Context ctx, String tickerText, String titulo, String mensaje, Boolean sonido, Boolean vibrar, int icono, Class<?> ActividadAAbrir) {
        // A fixed id means each call replaces the earlier notification instead of stacking a new
        // one.
        int HELLO_ID = 1;
        Notification mNotification;
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotification = new Notification(icono, tickerText, System.currentTimeMillis());
        Intent notificationIntent = new Intent(ctx, ActividadAAbrir);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward rather
        // than starting a second copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mNotification.setLatestEventInfo(ctx, titulo, mensaje, PendingIntent.getActivity(ctx, 0, notificationIntent, 0));
        // Defaults are reset, then built bit by bit: lights always, sound and vibration per flag.
        // A null sonido or vibrar throws on unboxing.
        mNotification.defaults = 0;
        if (sonido) {
            mNotification.defaults |= Notification.DEFAULT_SOUND;
        }
        mNotification.defaults |= Notification.DEFAULT_LIGHTS;
        if (vibrar) {
            mNotification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        mNotification.defaults |= Notification.DEFAULT_LIGHTS;
        mNotificationManager.notify(HELLO_ID, mNotification);
    }

    /**
     * Cancels all of the app's notifications, not only id 1.
     */
    public static void QuitarNotificaciones(Context ctx) {
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}

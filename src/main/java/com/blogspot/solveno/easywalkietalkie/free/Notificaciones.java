package com.blogspot.solveno.easywalkietalkie.free;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class Notificaciones {
    public static void MostrarNotificacion(Context ctx, String tickerText, String titulo, String mensaje, Boolean sonido, Boolean vibrar, int icono, Class<?> ActividadAAbrir) {
        int HELLO_ID = 1;
        Notification mNotification;
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService("notification");
        mNotification = new Notification(icono, tickerText, System.currentTimeMillis());
        Intent notificationIntent = new Intent(ctx, ActividadAAbrir);
        notificationIntent.setFlags(603979776);
        mNotification.setLatestEventInfo(ctx, titulo, mensaje, PendingIntent.getActivity(ctx, 0, notificationIntent, 0));
        mNotification.defaults = 0;
        if (sonido.booleanValue()) {
            mNotification.defaults |= 1;
        }
        mNotification.defaults |= 4;
        if (vibrar.booleanValue()) {
            mNotification.defaults |= 2;
        }
        mNotification.defaults |= 4;
        mNotificationManager.notify(HELLO_ID, mNotification);
    }

    public static void QuitarNotificaciones(Context ctx) {
        ((NotificationManager) ctx.getSystemService("notification")).cancelAll();
    }
}

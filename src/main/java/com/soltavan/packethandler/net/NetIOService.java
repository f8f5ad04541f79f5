/*
 * Android service that owns one NetworkHandler and runs its selector loop on a thread started in
 * onCreate, so socket work goes on while clients bind and unbind. A client in the same process
 * binds, gets the service through LocalBinder, and calls getNetworkHandler to open channels. The
 * handler calls setServiceForeground back as connections open and close, and onDestroy shuts the
 * handler down.
 */
package com.soltavan.packethandler.net;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.soltavan.packethandler.R;

public class NetIOService extends Service {
    private final static String TAG = NetIOService.class.getName();
    private final LocalBinder localBinder = new LocalBinder();
    /**
     * Built in the field initializer, before onCreate, so its selector is opened as soon as the
     * service object exists; the loop runs only once onCreate starts the thread.
     */
    private NetworkHandler networkHandler = new NetworkHandler(this);

    public NetworkHandler getNetworkHandler() {
        return networkHandler;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand(" + (intent == null ? "null" : intent.getAction()) + ", " + flags + ", " + startId + ")");
        // Not sticky: if the system kills the process, it does not recreate the service just to
        // redeliver this start.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        final Thread netThread = new Thread(networkHandler, "NetIOThread");
        netThread.start();
    }

    public void setServiceForeground(boolean setForeground){
        Log.d(TAG, "setServiceForeground() called with: setForeground = [" + setForeground + "]");

        if(setForeground){
            // Calling startForeground again with the same id replaces the shown notification, so
            // each open or close refreshes the connection count.
            final NotificationCompat.Builder nb = new NotificationCompat.Builder(this);
            nb.setContentTitle("Packet Handler")
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.icon)
                    .setContentText(String.format("Total Connections %s", networkHandler.getListOfConnections().size()));
            final Notification n = nb.build();
            startForeground(543253, n);
        }else {
            stopForeground(true);
        }
    }


    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.d(TAG, "onRebind()");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        try {
            networkHandler.shutdown();
            Log.d(TAG, "shutdown NetworkHandler");
        } catch (Exception e) {
            Log.d(TAG, "failed to shutdown NetworkHandler");
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        return localBinder;
    }

    public class LocalBinder extends Binder {
        /**
         * Lets a bound client in the same process call the service's public methods directly.
         */
        public NetIOService getService() {
            return NetIOService.this;
        }
    }
}

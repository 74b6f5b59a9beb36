/*
 * Reads the device advertising id from the Google Play services identifier service over a raw
 * binder and formats it as a tagged string. getGaid first checks that the Play Store package is
 * installed and binds to the service. It then blocks on AdIdServiceConnection's one-slot queue
 * until onServiceConnected hands over the binder. AdIdServiceProxy uses that binder for two
 * transactions, one for the id and one for the limit-tracking flag, and the service is unbound in
 * a finally block. The result is kept in cachedGaid on the shared instance, so a later failure
 * returns the last good value, which is null before the first success.
 */
package com.rentanix.adnext;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.rentanix.adnext.download.AdLogger;

import java.util.concurrent.LinkedBlockingQueue;

public final class AdIdFetcher {

    /**
     * Pairs the id and the limit-tracking flag read in one getGaid call; note the constructor
     * takes the id first.
     */
    public static final class AdIdInfo {
        final boolean limitAdTracking;
        final String advertisingId;

        AdIdInfo(String advertisingId, boolean limitAdTracking) {
            this.advertisingId = advertisingId;
            this.limitAdTracking = limitAdTracking;
        }
    }

    /**
     * Created on the first getInstance call and kept afterwards, so cachedGaid carries over
     * between getGaid calls.
     */
    private static AdIdFetcher instance;

    /**
     * Last formatted value such as "GAID:abc@n"; null until a call succeeds, and returned
     * unchanged whenever a later call fails.
     */
    private String cachedGaid;

    public static AdIdFetcher getInstance() {
        if (instance == null) {
            instance = new AdIdFetcher();
        }
        return instance;
    }

    /**
     * Reads the advertising id from Google Play services and returns it as
     * "GAID:&lt;id&gt;@&lt;y|n&gt;"; on failure the last cached value is returned.
     */
    public final String getGaid(Context context) {
        try {
            // Throws when the Play Store package is missing; in that case the cached value is
            // returned without attempting the bind.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (Exception e) {
            e.printStackTrace();
            return cachedGaid;
        }

        AdIdServiceConnection adIdServiceConnection = new AdIdServiceConnection();
        AdIdInfo adIdInfo = null;
        Intent intent = new Intent(
                "com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // If bindService returns false the block is skipped, adIdInfo stays null and the cached
        // value is returned at the end.
        if (context.bindService(intent, adIdServiceConnection,
                Context.BIND_AUTO_CREATE)) {
            try {
                // The connection object is created fresh above, so bound starts false here and is
                // set once the binder is about to be consumed.
                if (adIdServiceConnection.bound) {
                    throw new IllegalStateException();
                }

                adIdServiceConnection.bound = true;
                // take() blocks the calling thread until onServiceConnected puts the binder;
                // connection callbacks arrive on the main thread, so this method must be called
                // from another thread.
                AdIdServiceProxy
                        proxy =
                        new AdIdServiceProxy(
                                adIdServiceConnection.binderQueue.take());
                // Two separate transactions on the same binder: the id first, then the
                // limit-tracking flag.
                String advertisingId = proxy.getId();
                boolean limitAdTracking = proxy.isLimitAdTrackingEnabled();

                adIdInfo = new AdIdInfo(advertisingId,
                        limitAdTracking);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a RemoteException or an interrupted take(), returns the
                // old cache; the finally block still unbinds.
                return cachedGaid;
            } finally {
                // unbindService runs on both the success and failure paths so the binding is
                // released; its own exceptions are swallowed.
                if (context != null) {
                    try {
                        context.unbindService(adIdServiceConnection);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        if (adIdInfo != null) {
            String gaid = adIdInfo.advertisingId;
            boolean limit = adIdInfo.limitAdTracking;

            // Example: id "abc" with limit tracking on gives "GAID:abc@y"; with it off,
            // "GAID:abc@n".
            cachedGaid = "GAID:" + gaid + "@" + ((limit) ? "y" : "n");
            AdLogger.getInstance().logDebugVerbose(null, cachedGaid);
        }

        return cachedGaid;
    }

    static final class AdIdServiceConnection implements ServiceConnection {
        boolean bound = false;
        /**
         * Capacity one: the single binder delivered by onServiceConnected waits here until
         * getGaid's take() removes it.
         */
        final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(
                1);

        private AdIdServiceConnection() {
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // put blocks while the queue already holds a binder; an interruption drops this
                // binder.
                this.binderQueue.put(service);
            } catch (InterruptedException ignored) {
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Client for the advertising-id interface: each call writes the interface token, transacts by
     * code, and calls readException so a remote failure is rethrown before the result is read.
     */
    static final class AdIdServiceProxy implements IInterface {
        private IBinder binder;

        public AdIdServiceProxy(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public final IBinder asBinder() {
            return this.binder;
        }

        public final String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Transaction code 1; the reply is read as a single string.
                binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                // Both parcels go back to the pool even when transact or readException throws.
                reply.recycle();
                data.recycle();
            }
        }

        public final boolean isLimitAdTrackingEnabled() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                boolean enabled = true;
                data.writeInterfaceToken(
                        "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(1);
                this.binder.transact(2, data, reply, 0);
                reply.readException();
                // Any nonzero reply int counts as enabled; only 0 yields false.
                if (0 == reply.readInt()) {
                    enabled = false;
                }
                return enabled;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}

// Stand-in for the store's in-app billing interface (com.android.vending.billing.
// IInAppBillingService, version 3): written from this app's calls. Only a binder in this process
// is handled; no cross-process proxy is rebuilt.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /**
     * The items of the given type (e.g. "subs") that the user owns: RESPONSE_CODE and
     * INAPP_PURCHASE_ITEM_LIST.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) throws RemoteException;

    /**
     * A purchase of sku: RESPONSE_CODE and BUY_INTENT, a PendingIntent for the store's purchase
     * screen.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    /**
     * The service's side: a binder that is its own interface.
     */
    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind a binder handed to onServiceConnected: null for null, the binder
         * itself when it lives in this process, else null.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

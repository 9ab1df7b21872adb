/*
 * Stand-in for the interface of Google Play's in-app billing service (version 3) that an app
 * builds from the store's AIDL file: only the calls BillingClient makes, for a service in this
 * process (InAppBillingService).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	/**
	 * The service side; asInterface gives a client the service behind the binder it was handed.
	 */
	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			// A remote binder gives null here; generated AIDL code returns a proxy for it.
			return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}

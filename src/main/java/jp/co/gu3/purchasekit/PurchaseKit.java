/*
 * Static front end to a pluggable store Service, created by reflection and defaulting to a Google
 * Play implementation. Calls go out through the service and results come back through the
 * listeners declared here, which report to Delegate and disconnect the service. A purchase sets a
 * busy flag that the buy listener clears, so only one purchase runs at a time, and successful
 * purchases are kept by id until consumed. init connects first and, given SKUs, loads their
 * details before fetching owned purchases.
 */
package jp.co.gu3.purchasekit;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;

public class PurchaseKit {
	public static final int RESULT_SUCCEEDED = 0;
	public static final int RESULT_FAILED = 1;
	public static final int RESULT_UNAVAILABLED = 2;
	public static final int RESULT_CANCELED = 16;
	public static final int RESULT_ALREADY_OWNED = 17;
	public static final int RESULT_DEFERRED = 32;
	public static final int RESULT_RESTORE_EMPTY_PRODUCTS = 48;
	

	/**
	 * Set by lock and cleared by unlock, which the buy listener calls after reporting.
	 */
	protected static boolean isProcessing;
	protected static Activity currentActivity;

	/**
	 * Successful purchases keyed by purchase id, waiting to be consumed; entries leave on consume
	 * completion or through removeOrderedPurchase.
	 */
	final static ConcurrentHashMap<String, Purchase> orderedPurchases = new ConcurrentHashMap<String, Purchase>();
	
	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}
	
	public static Activity getCurrentActivity() {
		return currentActivity;
	}
	
	static Service service = null;
	
	/**
	 * The class must have a public constructor taking a Context, which receives the current
	 * activity; any failure is only logged and leaves the previous service in place.
	 */
	public static void setService(String className) {
		try {
			Class<?> serviceClass = Class.forName(className);
			Constructor<?> serviceConstractor = serviceClass.getConstructor(new Class[] {Context.class});
			Service newService = (Service)serviceConstractor.newInstance(getCurrentActivity());
			setService(newService);

		} catch (Exception e) {
			Log.e("PurchaseKit", "Couldn't set service: " + e.getMessage());
		}
	}

	public static void setService(Service newService) {
		service = newService;
	}
	
	public static Service getService() {
		// If the default class cannot be built, this still returns null.
		if (null == service) {
			setService("jp.co.gu3.purchasekit.services.googleplay.GooglePlayService");
		}
		return service;
	}
	
	static public void init() {
		init(null);
	}
	
	static public void init(final String[] skuList) {
		PurchaseKit.getService().init(new Service.InitializationListener() {
			@Override
			public void onResult(int status) {
				// Any non-success status disconnects and is forwarded to Delegate as is.
				if (status == RESULT_SUCCEEDED) {
					onSucceeded();
				} else {
					PurchaseKit.getService().disconnect();
					Delegate.initResult(status);
				}
			}
			void onSucceeded() {
				if (null == skuList) {
					Delegate.initResult(RESULT_SUCCEEDED);
					Delegate.log(0, "java.PurchaseKit.init.onSucceeded", "call getPurchases()");
					PurchaseKit.getService().getPurchases();
				} else {
					PurchaseKit.getService().getSkuDetails(skuList, new Service.OnSkuDetailsResponseListener() {
						@Override
						public void onResult(int status, MetaProduct metaProduct, Product[] products) {
							// The shared listener disconnects and reports the product details
							// before the init result and the purchases fetch.
							if (status == RESULT_SUCCEEDED) {
								skuDetailsResponseListener.onResult(status, metaProduct, products);
								Delegate.initResult(RESULT_SUCCEEDED);
								Delegate.log(0, "java.PurchaseKit.init.onSucceeded.getSkuDetails.onResult", "call getPurchases()");
								PurchaseKit.getService().getPurchases();
							} else {
								PurchaseKit.getService().disconnect();
								// Any SKU lookup failure is reported as RESULT_FAILED rather than
								// its own status.
								Delegate.initResult(RESULT_FAILED);
							}
						}
					});
				}
			}
		});
	}
	
	public static void updateProducts(final String[] skuList) {
		PurchaseKit.getService().getSkuDetails(skuList, skuDetailsResponseListener);
	}

	public static void resume() {
		PurchaseKit.getService().getPurchases();
	} 
	public static boolean purchase(String productId, String payload) {
		// Returns false without contacting the store while another purchase is in progress.
		if (isProcessing) return false;
		lock();
		PurchaseKit.getService().buy(productId, payload);
		return true;
	}

	public static void consume(String purchaseId) {
		// Unknown ids are ignored; only purchases recorded by a successful buy can be consumed.
		if (orderedPurchases.containsKey(purchaseId)) {
			Purchase purchase = orderedPurchases.get(purchaseId);
			PurchaseKit.getService().consume(purchase);
		}
	}
	public static void removeOrderedPurchase(Purchase purchase) {
		orderedPurchases.remove(purchase.id);
	}
	
	public static void restore() {
		PurchaseKit.getService().restorePurchases();
	}

	static void lock() {
		isProcessing = true;
	}
	public static void unlock() {
		isProcessing = false;
	}

	
	private final static Service.OnSkuDetailsResponseListener skuDetailsResponseListener = new Service.OnSkuDetailsResponseListener() {
        @Override
		public void onResult(int status, MetaProduct metaProduct, Product[] products) {
            PurchaseKit.getService().disconnect();
            Delegate.updateProductResult(status, metaProduct, products);
        }
    };
    
	public final static Service.OnBuyResponseListener buyResponseListener = new Service.OnBuyResponseListener() {
		@Override
		public void onResult(
			int status,
			MetaPurchase metaPurchase,
			Purchase[] purchases
		) {
			// Only a success records the returned purchases; every outcome is reported, then the
			// service disconnects and the busy flag is cleared.
			if(status == RESULT_SUCCEEDED) {
				for(int i = 0 ; i < purchases.length ; ++i) {
					Purchase purchase = purchases[i];
					orderedPurchases.put(purchase.id, purchase);
					Delegate.log(0, "java.PurchaseKit.Service.OnBuyResponseListener.onResult", "productId:" + purchase.productId + ",id:" + purchase.id);
				}
			} else {
				Delegate.log(0, "java.PurchaseKit.Service.OnBuyResponseListener.onResult", "failed status: " + status);
			}
			Delegate.purchaseResult(status, metaPurchase, purchases);
			PurchaseKit.getService().disconnect();
			PurchaseKit.unlock();
		}
	};
	
	public final static Service.OnConsumeFinishedListener consumeFinishedListener = new Service.OnConsumeFinishedListener() {
		@Override
		public void onFinished(Purchase purchase) {
			PurchaseKit.getService().disconnect();
			orderedPurchases.remove(purchase.id);
		}
	};
	
}

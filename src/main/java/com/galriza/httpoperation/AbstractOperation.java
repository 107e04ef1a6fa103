/*
 * Carries one HTTP request's URL, parser class, weakly held listener and extras, and runs as a
 * Runnable on the service's thread pool. Subclasses do the network work in handleOperation, turn
 * the body into a HandledResult with parse, and report the outcome with the send methods. Each
 * send method posts to the Handler given by setServiceAndHandler, so listener callbacks run on
 * that handler's thread. setServiceAndHandler must be called before run, because run calls
 * decreaseCounter on the service afterwards.
 */
package com.galriza.httpoperation;

import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * a class encapsulates all necessary information to perform a http request and
 * parse result to Object
 * 
 */
public abstract class AbstractOperation implements Runnable {
	/**
	 * Held weakly so a queued request does not keep the listener reachable; every callback reads
	 * it again and is skipped once it has been cleared.
	 */
	private WeakReference<OperationListener> mCallback;

	/**
	 * Set together with mHandler by setServiceAndHandler when the service accepts the operation.
	 */
	private HttpOperationService mService;
	protected String url;
	protected Class<? extends Handleable> mHandlerClass;
	private Handler mHandler;
	protected long id;
	/**
	 * Charset that PostOperation uses to encode its form parameters.
	 */
	public String mEncoding = "UTF-8";
	/**
	 * Subclasses cache a result only when no listener is present and both cacheKey and cacher are
	 * non-null.
	 */
	public String cacheKey;
	public Cachable cacher;
	/**
	 * Passed to the parser and echoed back with every callback.
	 */
	private Bundle extras;

	/**
	 * The int id is widened into the long field that is reported with each callback.
	 */
	public AbstractOperation(int id, String url,
			Class<? extends Handleable> handlerClass, OperationListener callback) {
		this.id = id;
		this.url = url;
		mHandlerClass = handlerClass;
		mCallback = new WeakReference<OperationListener>(callback);
	}

	public void setExtras(Bundle extras) {
		this.extras = extras;
	}

	public Bundle getExtras() {
		return extras;
	}
	
	public void setOperationListener(OperationListener listener){
		mCallback = new WeakReference<OperationListener>(listener);
	}

	protected abstract void handleOperation();

	/**
	 * will be called to parse content to object
	 */
	protected HandledResult parse(String content, InputStream inputStream) {
		HandledResult handledResult = null;
		try {
			Handleable handler = mHandlerClass.newInstance();
			if (handler == null) {
				return handledResult;
			}
			if (inputStream != null) {
				handledResult = handler.handle(inputStream, getExtras());
			} else if (content != null) {
				handledResult = handler.handle(content, getExtras());
			}
			return handledResult;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			OperationListener operationListener = mCallback.get();
			if (operationListener == null) {
				return handledResult;
			}
			operationListener.onError(id, extras, e);
		} catch (InstantiationException e) {
			e.printStackTrace();
			OperationListener operationListener = mCallback.get();
			if (operationListener == null) {
				return handledResult;
			}
			operationListener.onError(id, extras, e);
		}
		return handledResult;
	}

	protected void sendExceptionMsg(final IOException e) {
		// The listener is checked before posting and again inside the runnable, because it can be
		// collected between the two checks.
		if (mCallback.get() == null || mHandler == null) {
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				OperationListener operationListener = mCallback.get();
				if (operationListener != null) {
					operationListener.onError(id, extras, e);
				}
			}
		});

	}

	protected void sendExceptionMsg(final Exception e) {
		if (mCallback.get() == null || mHandler == null) {
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				OperationListener operationListener = mCallback.get();
				if (operationListener != null) {
					operationListener.onError(id, extras, e);
				}
			}
		});

	}

	protected void sendSuccessMsg(final HandledResult result) {
		if (mCallback.get() == null || mHandler == null) {
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				OperationListener operationListener = mCallback.get();
				if (operationListener != null) {
					operationListener.onResult(id, extras, result);
				}
			}
		});
	}

	protected void sendNotOlayMsg(final int statusCode, final String response) {
		if (mCallback.get() == null || mHandler == null) {
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				OperationListener operationListener = mCallback.get();
				if (operationListener != null) {
					operationListener.onNotOkay(id, extras, statusCode,
							response);
				}
			}
		});
	}

	protected OperationListener getOperationListener() {
		return mCallback.get();
	}

	/**
	 * Called by the service's doRequest just before the operation is queued.
	 */
	void setServiceAndHandler(HttpOperationService service, Handler handler) {
		mService = service;
		mHandler = handler;
	}

	public void run() {
		// The service counted this request in doRequest, so it does not stop while the request is
		// queued or in flight.
		handleOperation();
		// Runs after handleOperation returns, including after its early return on a non-200
		// status.
		mService.decreaseCounter();
	}
}

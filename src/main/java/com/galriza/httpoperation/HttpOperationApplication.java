package com.galriza.httpoperation;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 
 * the application object for HttpOperationLib. Once you need to perform http
 * operation, handle the operation. The operation are asynchronously handled and
 * cached locally if necessary. Then result can be send to the specified
 * activity or fragment.
 * 
 */
public class HttpOperationApplication extends Application {
	private WeakReference<HttpOperationService> operationService;
	/**
	 * Holds requests made before the service is up; they are drained once onServiceStarted is
	 * called.
	 */
	private Queue<AbstractOperation> pendingRequests = new LinkedList<AbstractOperation>();
	protected Class<? extends HttpOperationService> serviceClass;
	/**
	 * Created on the application's thread, so operation callbacks are posted to that thread.
	 */
	Handler mHandler = new Handler();

	protected void setOperationService(
			Class<? extends HttpOperationService> operationServiceClass) {
		this.serviceClass = operationServiceClass;
	}
	
	public void stopAfterDone(){
		if (operationService != null && operationService.get() != null) {
			operationService.get().stopAfterDone();
		}
	}
	
	public void stopServiceNow(){
		if (operationService != null && operationService.get() != null) {
			operationService.get().stopServiceNow();
		}
	}

	public void request(AbstractOperation operationRequest) {
		pendingRequests.add(operationRequest);
		handleRequests();
	}

	private void handleRequests() {
		// If the service reference is missing or collected, starting the service leads to
		// onServiceStarted, which drains the queue.
		if (operationService != null && operationService.get() != null) {
			dispatchOperations();
		} else {
			// serviceClass must be set through setOperationService before the first request.
			startService(new Intent(this, serviceClass));
		}
	}

	private void dispatchOperations() {
		while (pendingRequests.peek() != null) {
			AbstractOperation operationRequest = pendingRequests.remove();
			operationService.get().doRequest(operationRequest);
		}
	}

	/**
	 * Called from the service's onCreate with the service instance.
	 */
	void onServiceStarted(HttpOperationService service) {
		operationService = new WeakReference<HttpOperationService>(service);
		handleRequests();
	}

	/**
	 * Called from the service's onDestroy, so the next request starts the service again.
	 */
	void onServiceStopped() {
		operationService = null;
	}

}

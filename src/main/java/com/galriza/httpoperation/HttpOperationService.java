/*
 * Runs operations on a cached thread pool that is created on the first request, and stops itself
 * once idle. taskCounter counts operations that are queued or running: doRequest increments it,
 * and each operation's run decrements it. When the count reaches zero, the service stops at once
 * if stopAfterDone was requested. Otherwise it schedules stopServiceRun after idleTime minutes,
 * unless idleTime is NEVER_SHUT_DOWN. On creation the service registers with the application,
 * which then dispatches its queued requests.
 */
package com.galriza.httpoperation;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpOperationService extends Service {
	private HttpOperationApplication mApplication;
	private Handler mHandler = new Handler();
	private ExecutorService httpExecutor;
	private int taskCounter = 0;
	protected int NEVER_SHUT_DOWN = -1;
	private int idleTime = 30;
	private boolean stopAfterDone = false;

	void doRequest(AbstractOperation operation) {
		if (httpExecutor == null) {
			httpExecutor = Executors.newCachedThreadPool();
		}
		// Cancels a pending idle stop so the service does not stop while this new request runs.
		mHandler.removeCallbacks(stopServiceRun);
		// Results are posted to the application's handler.
		operation.setServiceAndHandler(this, mApplication.mHandler);
		// Counted when queued, so stopAfterDone waits for a request whose thread has not started yet.
		increaseCounter();
		httpExecutor.execute(operation);
	}
	
	void stopAfterDone(){
		// With nothing counted the stop is posted now; otherwise the flag makes decreaseCounter
		// stop the service when the count reaches zero.
		if(getCounter() <= 0){
			mHandler.post(stopServiceRun);
		}
		stopAfterDone = true;
	}
	
	void stopServiceNow(){
		stopSelf();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = (HttpOperationApplication) getApplication();
		mApplication.onServiceStarted(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the application's reference so the next request starts the service again.
		mApplication.onServiceStopped();
		httpExecutor.shutdownNow();
		System.out.println("shutting down");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * For example, 5 stops the service 5 minutes after the last operation and -1 disables the idle
	 * stop; anything below -1 throws.
	 */
	protected void setIdleInMinute(int idleTime) {
		if (idleTime < NEVER_SHUT_DOWN) {
			throw new IllegalArgumentException(
					"must be bigger than -1");
		}
		this.idleTime = idleTime;
	}

	private Runnable stopServiceRun = new Runnable() {

		public void run() {
			stopSelf();
		}
	};

	synchronized void increaseCounter() {
		taskCounter++;
	}

	/**
	 * Synchronized because pool threads call this concurrently.
	 */
	synchronized void decreaseCounter() {
		taskCounter--;
		System.out.println("couter:"+taskCounter);
		if (taskCounter <= 0) {
			if(stopAfterDone){
				stopSelf();
				return;
			}
			if (idleTime != NEVER_SHUT_DOWN) {
				// For example, the default of 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms.
				mHandler.postDelayed(stopServiceRun, idleTime * 60 * 1000);
			} 
		}
	}

	synchronized int getCounter() {
		return taskCounter;
	}
}

package com.galriza.httpoperation;

import android.os.Bundle;

import java.io.IOException;

/**
 * this interface is used to respond to http request result, error encountered
 * and a notOk case
 * 
 */
public interface OperationListener {
	/**
	 * id and extras are the values the operation was created and configured with.
	 */
	public void onResult(long id, Bundle extras, HandledResult result);
	/**
	 * Overloads onError; both IOException and other exceptions arrive on the application handler's
	 * thread.
	 */
	public void onError(long id, Bundle extras, IOException e);
	public void onNotOkay(long id, Bundle extras, int statusCode, String response);
	public void onError(long id, Bundle extras, Exception e);
}

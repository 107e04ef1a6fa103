/*
 * Sends one GET or POST to the URL given in system properties through ExampleApplication and a
 * Robolectric-created HttpOperationService, then prints the listener callback that fires.
 * BodyHandler passes the response text through as the result's obj. Each callback goes through
 * print, which also sets called, and run idles the main looper for up to 30 seconds until called
 * is set.
 */
package com.galriza.httpoperation.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.galriza.httpoperation.AbstractOperation;
import com.galriza.httpoperation.GetOperation;
import com.galriza.httpoperation.HandledResult;
import com.galriza.httpoperation.Handleable;
import com.galriza.httpoperation.HttpOperationService;
import com.galriza.httpoperation.OperationListener;
import com.galriza.httpoperation.PostOperation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Sends one operation to -Durl, a POST of -Dform's pairs (name=Ann&city=Oslo) where given, else a
 * GET, and prints the listener's callback. Robolectric stands in for the device:
 * mvn -B test -Dtest=Example -Durl=http://127.0.0.1:8000/hello.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class Example {

	/**
	 * Declares TYPE_STRING, and its string handle wraps the extras, an empty list and the body
	 * text into a HandledResult whose obj is that text.
	 */
	public static class BodyHandler implements Handleable {
		public int getContentType() {
			return TYPE_STRING;
		}

		public HandledResult handle(String json, Bundle extras) {
			return new HandledResult(extras, new ArrayList<Object>(), json);
		}

		public HandledResult handle(InputStream inputStream, Bundle extras) {
			return null;
		}
	}

	/**
	 * Set by print from whichever callback fires and polled by the wait loop at the end of run.
	 */
	private volatile boolean called;

	private final OperationListener listener = new OperationListener() {
		public void onResult(long id, Bundle extras, HandledResult result) {
			print("onResult " + id + ": " + result.obj);
		}

		public void onError(long id, Bundle extras, IOException e) {
			print("onError " + id + ": " + e);
		}

		public void onNotOkay(long id, Bundle extras, int statusCode, String response) {
			print("onNotOkay " + id + ": " + statusCode + " " + response);
		}

		public void onError(long id, Bundle extras, Exception e) {
			print("onError " + id + ": " + e);
		}
	};

	private void print(String line) {
		System.out.println(line);
		called = true;
	}

	@Test
	public void run() throws InterruptedException {
		String url = System.getProperty("url");
		String form = System.getProperty("form");
		AbstractOperation operation;
		if (form == null) {
			operation = new GetOperation(1, url, BodyHandler.class, listener);
		} else {
			PostOperation post = new PostOperation(1, url, BodyHandler.class, listener);
			// "name=Ann&city=Oslo" yields Ann and Oslo; the split limit of 2 keeps "a=b=c" as name
			// a with value "b=c", and "flag" gets the value "".
			for (String pair : form.split("&")) {
				String[] nameValue = pair.split("=", 2);
				post.addBasicNameValuePairs(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
			}
			operation = post;
		}
		((ExampleApplication) RuntimeEnvironment.getApplication()).request(operation);
		// What Android does after startService.
		Robolectric.buildService(HttpOperationService.class).create();
		// The loop ends after 30 seconds even if no callback came, and the test does not fail.
		long end = System.currentTimeMillis() + 30000;
		while (!called && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}

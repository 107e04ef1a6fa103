package com.galriza.httpoperation.example;

import com.galriza.httpoperation.HttpOperationApplication;
import com.galriza.httpoperation.HttpOperationService;

/**
 * An app's Application as the library asks for it: it names the service before the first request.
 */
public class ExampleApplication extends HttpOperationApplication {
	/**
	 * Set in the constructor so the service class is known before the first request.
	 */
	public ExampleApplication() {
		setOperationService(HttpOperationService.class);
	}
}

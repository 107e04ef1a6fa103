/*
 * Parser contract: getContentType returns TYPE_STRING or TYPE_STREAM, which selects the handle
 * overload. Implementations are created through a public no-arg constructor.
 */
package com.galriza.httpoperation;

import android.os.Bundle;

import java.io.InputStream;

/**
 * to handle and parse operation
 * 
 */
public interface Handleable {
	public static final int TYPE_STRING = 1;
	public static final int TYPE_STREAM = 2;

	public int getContentType();

	public HandledResult handle(String json, Bundle extras);

	public HandledResult handle(InputStream inputStream, Bundle extras);
}

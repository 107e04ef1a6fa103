/*
 * Performs an HTTP GET with a new client on every run. On a non-200 status the body is read as
 * text and sent to sendNotOlayMsg. On 200 the parser's content type chooses between reading the
 * body as text or passing its stream on. Without a listener the result is parsed only to be
 * cached, and it is dropped when cacheKey or cacher is null. Failures are posted through
 * sendExceptionMsg, and the client's connection manager is shut down in every case.
 */
package com.galriza.httpoperation;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * a generic http get operation
 * 
 */
public class GetOperation extends AbstractOperation {

	public GetOperation(int id, String url,
			Class<? extends Handleable> handlerClass, OperationListener callback) {
		super(id, url, handlerClass, callback);
	}

	protected void handleOperation() {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet getRequest = new HttpGet(url);
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				OperationListener operationListener = getOperationListener();
				if (operationListener != null) {
					sendNotOlayMsg(statusCode, EntityUtils.toString(response.getEntity()));
				}
				return;
			}
			// This instance only supplies the content type; parse creates its own parser.
			Handleable handler = mHandlerClass.newInstance();
			String content = null;
			InputStream inputStream = null;
			// A content type other than 1 or 2 leaves both content and inputStream null, so parse
			// returns null and the listener receives a null result.
			if (handler.getContentType() == Handleable.TYPE_STRING) {
				content = EntityUtils.toString(response.getEntity());
			} else if (handler.getContentType() == Handleable.TYPE_STREAM) {

				inputStream = response.getEntity().getContent();
			}
			OperationListener operationListener = getOperationListener();
			if (operationListener == null) {// user have not
				System.out.println("activity null");
				// registered yet.
				if (cacheKey != null && cacher != null) {
					HandledResult result = parse(content, inputStream);
					cacher.cache(cacheKey, result);
				}
			} else {
				HandledResult result = parse(content, inputStream);
				sendSuccessMsg(result);
			}

			// The stream is closed after parse has consumed it; on an exception, or an unread body,
			// the connection manager's shutdown below releases the connection.
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			sendExceptionMsg(e);
		} catch (Exception e) {
			sendExceptionMsg(e);
		} finally {
			// Also runs after the early return for a non-200 status.
			client.getConnectionManager().shutdown();
		}
	}

}

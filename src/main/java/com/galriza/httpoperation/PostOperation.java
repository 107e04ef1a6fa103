/*
 * Performs an HTTP POST whose body is the accumulated name/value pairs, form-encoded in mEncoding.
 * Callers add parameters before the operation is requested; handleOperation reads them on a pool
 * thread. Response handling follows GetOperation. A non-200 status sends the body text through
 * sendNotOlayMsg. A 200 response is parsed as text or as a stream, depending on the parser's
 * content type, then either posted as a success or, without a listener, cached when cacheKey and
 * cacher are set. Exceptions are posted through sendExceptionMsg, and the connection manager is
 * shut down in the finally block.
 */
package com.galriza.httpoperation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * a generic http post operation. Using {@link DefaultHttpClient#execute(org.apache.http.client.methods.HttpUriRequest)}
 */
public class PostOperation extends AbstractOperation {
	/**
	 * Starts as an empty list. setParamList replaces it with the caller's own list, so later add
	 * calls modify that list.
	 */
	private List<NameValuePair> params;

	public PostOperation(int id, String url,
			Class<? extends Handleable> handlerClass,
			OperationListener callback) {
		super(id, url, handlerClass, callback);
		params = new ArrayList<NameValuePair>();
	}

	public void addBasicNameValuePairs(String key, String value) {
		params.add(new BasicNameValuePair(key, value));
	}

	public void addNameValuePair(NameValuePair param) {
		params.add(param);
	}

	/**
	 * Appends in the collection's iteration order; duplicate keys are kept and sent as repeated
	 * fields.
	 */
	public void addNameValuePairs(Collection<NameValuePair> params) {
		this.params.addAll(params);
	}

	public void setParamList(List<NameValuePair> nameValuePairList) {
		this.params = nameValuePairList;
	}

	protected void handleOperation() {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost postRequest = new HttpPost(url);
			// An unsupported mEncoding throws UnsupportedEncodingException, an IOException, which
			// reaches the listener's IOException overload of onError.
			postRequest.setEntity(new UrlEncodedFormEntity(params, mEncoding));
			HttpResponse response = client.execute(postRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				OperationListener operationListener = getOperationListener();
				if (operationListener != null) {
					sendNotOlayMsg(statusCode, EntityUtils.toString(response.getEntity()));
				}
				return;
			}
			// Created only to read the content type; parse builds a separate instance.
			Handleable handler = mHandlerClass.newInstance();
			String content = null;
			InputStream inputStream = null;
			// If the content type is neither TYPE_STRING nor TYPE_STREAM, both values stay null
			// and the listener receives a null result.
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
			// The stream is closed after parsing; on an exception, or an unread body, the connection
			// manager's shutdown below releases the connection.
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			sendExceptionMsg(e);
		} catch (Exception e) {
			sendExceptionMsg(e);
		} finally {
			// Runs on every path, including the early return for a non-200 status.
			client.getConnectionManager().shutdown();
		}
	}
}

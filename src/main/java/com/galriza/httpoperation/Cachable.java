/*
 * Receives a parsed result under the operation's cacheKey when no listener is registered.
 */
package com.galriza.httpoperation;

public interface Cachable {
	public void cache(String key,HandledResult o);
}

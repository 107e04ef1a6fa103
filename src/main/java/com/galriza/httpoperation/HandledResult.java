package com.galriza.httpoperation;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * this class encapulates the parse result and send it to the activity or
 * fragment using the listener
 * 
 */
public class HandledResult {
	/**
	 * Defaults are non-null so consumers can use extras and results without null checks unless the
	 * three-argument constructor passes nulls.
	 */
	public Bundle extras = new Bundle();
	public ArrayList<?> results = new ArrayList();
	public Object obj;

	public HandledResult() {

	}

	public HandledResult(Bundle extras, ArrayList<?> results, Object obj) {
		this.extras = extras;
		this.results = results;
		this.obj = obj;
	}
}

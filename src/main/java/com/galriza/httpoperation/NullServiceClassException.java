/*
 * Checked exception whose toString only delegates to Exception's.
 */
package com.galriza.httpoperation;

public class NullServiceClassException extends Exception{
	private static final long serialVersionUID = 1L;

	public String toString(){
		return super.toString();
	}
}

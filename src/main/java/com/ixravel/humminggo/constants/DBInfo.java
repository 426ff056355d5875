/*
 * Shared table and column name strings, held as static constants.
 */
package com.ixravel.humminggo.constants;

public class DBInfo {

	public static final String TBL_USER = "users";
	public static final String TBL_EMAIL = "emaillist";
	
	public static final String EMAIL  = "email";
	
}

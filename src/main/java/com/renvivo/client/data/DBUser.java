/*
 * Column-name constants for a user table; User also inherits the standard _ID and _COUNT names
 * from BaseColumns.
 */
package com.renvivo.client.data;

import android.provider.BaseColumns;

public final class DBUser 
{
	public static final class User implements BaseColumns
	{
		public static final String ISAUTOLOGIN = "isAutoLogin";
		public static final String PASSWORD = "password";
		public static final String USERNAME = "username";	
		public static final String ISSAVED = "issaved";
	}

}

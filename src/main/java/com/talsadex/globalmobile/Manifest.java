/*
 * Permission name constants scoped to the app package, for code to refer to by field.
 */
package com.talsadex.globalmobile;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.talsadex.globalmobile.permission.C2D_MESSAGE";
		public static final String RECEIVE_ADM_MESSAGE = "com.talsadex.globalmobile.permission.RECEIVE_ADM_MESSAGE";
	}
}

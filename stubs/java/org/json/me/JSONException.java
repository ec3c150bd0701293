/*
 * Stand-in for org.json.me.JSONException, which no registry here serves: the checked exception
 * carrying a failure of org.json.
 */
package org.json.me;

public class JSONException extends Exception {
	public JSONException(Throwable cause) {
		super(cause);
	}
}

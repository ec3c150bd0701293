/*
 * Stand-in for org.json.me.JSONObject, which no registry here serves: it hands the work on to
 * org.json.JSONObject.
 */
package org.json.me;

public class JSONObject {
	private final org.json.JSONObject object = new org.json.JSONObject();

	public JSONObject put(String key, Object value) throws JSONException {
		try {
			object.put(key, value);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
		return this;
	}

	public JSONObject put(String key, long value) throws JSONException {
		return put(key, Long.valueOf(value));
	}

	public String toString() {
		return object.toString();
	}
}

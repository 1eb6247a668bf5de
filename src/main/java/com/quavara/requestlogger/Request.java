/*
 * Holds one request's logged values, keyed by registered property name.
 */
package com.quavara.requestlogger;

import java.util.HashMap;
import java.util.Map;

public class Request {
	private final Map<String, Object> data = new HashMap<String, Object>();

	public Map<String, Object> getData() {
		return data;
	}
}

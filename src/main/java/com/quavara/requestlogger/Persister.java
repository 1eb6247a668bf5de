/*
 * Stores a batch of logged requests, using the given property registry.
 */
package com.quavara.requestlogger;

import java.util.List;

public interface Persister {
	public void saveRequests(List<Request> requests, PropertyRegistry dataTypeRegistry);
}

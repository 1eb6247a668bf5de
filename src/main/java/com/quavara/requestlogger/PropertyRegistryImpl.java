/*
 * Shared registry that maps each logged property name to its java.sql.Types code. One eagerly
 * built instance starts with eleven default properties; subclasses and callers may add or remove
 * names at runtime. Every method is synchronized on the instance, so all readers and writers see
 * one consistent map.
 */
package com.quavara.requestlogger;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyRegistryImpl implements PropertyRegistry {
	private static final PropertyRegistryImpl INSTANCE = new PropertyRegistryImpl();

	/**
	 * A LinkedHashMap keeps names in the order they were first registered, which fixes the column
	 * order of the insert; registering a name again changes its type but not its place.
	 */
	private final Map<String, Integer> dataTypes = new LinkedHashMap<String, Integer>();

	private PropertyRegistryImpl() {
		registerProperty("requestIP", Types.VARCHAR);
		registerProperty("serverIP", Types.VARCHAR);
		registerProperty("sessionID", Types.VARCHAR);
		registerProperty("startTime", Types.TIMESTAMP);
		registerProperty("method", Types.VARCHAR);
		registerProperty("path", Types.VARCHAR);
		registerProperty("requestContentType", Types.VARCHAR);
		registerProperty("requestBody", Types.LONGVARCHAR);
		registerProperty("duration", Types.BIGINT);
		registerProperty("responseStatus", Types.INTEGER);
		registerProperty("error", Types.LONGVARCHAR);
	}

	public static PropertyRegistryImpl getInstance() {
		return INSTANCE;
	}

	@Override
	public synchronized void registerProperty(String propertyName, int dataTypeID) {
		dataTypes.put(propertyName, dataTypeID);
	}

	@Override
	public synchronized void unregisterProperty(String propertyName) {
		dataTypes.remove(propertyName);
	}

	@Override
	public synchronized List<String> getRegisteredProperties() {
		// Returns a copy, so a caller's list stays fixed even if names are added or removed while
		// it is in use.
		return new ArrayList<String>(dataTypes.keySet());
	}

	@Override
	public synchronized int getDataType(String propertyName) {
		// The name must be registered: for any other name, get returns null and unboxing it throws
		// NullPointerException.
		return dataTypes.get(propertyName);
	}
}

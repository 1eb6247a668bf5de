/*
 * Maps property names to integer data-type IDs, supporting registration, removal, listing and
 * lookup.
 */
package com.quavara.requestlogger;

import java.util.List;

public interface PropertyRegistry {
	public void registerProperty(String propertyName, int dataTypeID);
	public void unregisterProperty(String propertyName);
	public List<String> getRegisteredProperties();
	public int getDataType(String propertyName);
}

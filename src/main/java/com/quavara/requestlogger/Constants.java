/*
 * Holds the class name of the default persister implementation.
 */
package com.quavara.requestlogger;

public interface Constants {
	public static final String PROPERTY_DEFAULT_PERSISTER_IMPL = "com.quavara.requestlogger.JdbcPersister";
}

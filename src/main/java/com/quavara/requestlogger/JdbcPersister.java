/*
 * Writes a batch of logged requests into the request_log table as one JDBC batch insert. The
 * registry supplies both the column list and the SQL type of each column, so registering a
 * property also means adding a matching column to the table. A fresh connection is opened on each
 * call and closed before returning, and any SQL failure comes back as an unchecked exception.
 */
package com.quavara.requestlogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * The default persister: writes each request into the request_log table, a column for each registered property.
 */
public class JdbcPersister implements Persister {
	/**
	 * Connection settings are read once, when the persister is built, so changing these system
	 * properties later has no effect on this instance.
	 */
	private final String url = System.getProperty("com.quavara.requestlogger.jdbc-url");
	private final String user = System.getProperty("com.quavara.requestlogger.jdbc-user");
	private final String password = System.getProperty("com.quavara.requestlogger.jdbc-password");

	@Override
	public void saveRequests(List<Request> requests, PropertyRegistry dataTypeRegistry) {
		// The column names and the bound values both come from this one list, so they stay in the
		// same order; with properties a, b and c the SQL reads "(a, b, c) VALUES (?, ?, ?)".
		List<String> properties = dataTypeRegistry.getRegisteredProperties();
		StringBuilder columns = new StringBuilder();
		StringBuilder parameters = new StringBuilder();
		for (String property : properties) {
			if (columns.length() > 0) {
				columns.append(", ");
				parameters.append(", ");
			}
			columns.append(property);
			parameters.append("?");
		}
		try {
			Connection connection = DriverManager.getConnection(url, user, password);
			try {
				PreparedStatement statement = connection.prepareStatement(
					"INSERT INTO request_log (" + columns + ") VALUES (" + parameters + ")");
				for (Request request : requests) {
					// JDBC parameter indexes start at 1, so index - 1 picks the matching property
					// from the list.
					for (int index = 1; index <= properties.size(); index++) {
						String property = properties.get(index - 1);
						Object value = request.getData().get(property);
						int dataType = dataTypeRegistry.getDataType(property);
						// A property the request never set is written as SQL NULL of the
						// registered type, so a column missing from the data still gets a value.
						if (value == null) {
							statement.setNull(index, dataType);
						} else {
							statement.setObject(index, value, dataType);
						}
					}
					statement.addBatch();
				}
				// All rows go to the database in one executeBatch call; an empty request list
				// still opens a connection and runs an empty batch.
				statement.executeBatch();
			} finally {
				connection.close();
			}
		} catch (SQLException e) {
			// Callers see any database failure as an IllegalStateException wrapping the
			// SQLException.
			throw new IllegalStateException(e);
		}
	}
}

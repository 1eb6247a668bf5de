/*
 * Runs the request-logging filter inside an embedded Jetty server in front of a servlet that
 * echoes the request body, and checks what it logs, what it persists and how it is controlled.
 * Each test sets system properties before start, and then sends real HTTP requests. Persisted
 * records are caught by a persister that the filter builds from its class name, so they reach the
 * test through static fields. Log messages are caught by a handler on the package logger. Because
 * persisting runs asynchronously, checks on saved data wait for records rather than reading them
 * at once.
 */
package com.quavara.requestlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RequestLoggerFilterTest {
	/**
	 * Static because the filter creates the persister itself from a class name, so the test cannot
	 * pass in an instance; the blocking queue lets a test wait for records.
	 */
	static final BlockingQueue<Request> saved = new LinkedBlockingQueue<Request>();
	/**
	 * Volatile because the persister writes this field on another thread and the test thread reads
	 * it.
	 */
	static volatile PropertyRegistry savedRegistry;
	/**
	 * Log records may be published from server threads while the test reads the list.
	 */
	static final List<String> logged = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Kept in a static field because java.util.logging holds loggers weakly; without a strong
	 * reference the added handler could be lost along with the logger.
	 */
	static final Logger packageLogger = Logger.getLogger("com.quavara.requestlogger");

	public static class CollectingPersister implements Persister {
		@Override
		public void saveRequests(List<Request> requests, PropertyRegistry dataTypeRegistry) {
			// Keeps the registry passed with the batch, so a test can check what a subclass
			// registered.
			savedRegistry = dataTypeRegistry;
			saved.addAll(requests);
		}
	}

	public static class EchoServlet extends HttpServlet {
		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			// A "fail" query parameter makes the servlet throw, which the server turns into a 500
			// response.
			if (request.getParameter("fail") != null)
				throw new ServletException("failed on purpose");
			// Echoes the body read through getReader, so the response shows what the servlet
			// received once the filter has run.
			IOUtils.copy(request.getReader(), response.getWriter());
		}
	}

	public static class UserAgentFilter extends RequestLoggerFilter {
		@Override
		protected void modifyPropertyRegistry(PropertyRegistry dataTypeRegistry) {
			// Adds a VARCHAR property that every persisted record will then carry.
			dataTypeRegistry.registerProperty("userAgent", Types.VARCHAR);
		}

		@Override
		protected void modifyRequestLogData(Request requestEntity, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
			// Fills the new property from the request header on each request.
			requestEntity.getData().put("userAgent", httpServletRequest.getHeader("User-Agent"));
		}
	}

	private final Handler logHandler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			// Only the raw message is kept, without formatting or parameters, so the assertions
			// compare message text exactly.
			logged.add(record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	private Server server;
	private FilterHolder filterHolder;

	@Before
	public void setUp() {
		// This class's name is used as the persister, and a 50 ms period makes records arrive
		// quickly.
		System.setProperty("com.quavara.requestlogger.persister", CollectingPersister.class.getName());
		System.setProperty("com.quavara.requestlogger.persist-period-in-millis", "50");
		saved.clear();
		logged.clear();
		// Added on every setUp and removed in tearDown, so handlers do not pile up across tests.
		packageLogger.addHandler(logHandler);
	}

	@After
	public void tearDown() throws Exception {
		// The server is stopped before the properties are cleared, so the filter shuts down with
		// the settings it started with.
		server.stop();
		packageLogger.removeHandler(logHandler);
		// Clears every property any test sets, so the next test starts from the defaults.
		for (String name : Arrays.asList("persister", "persist-period-in-millis", "queue-max-size", "jdbc-url"))
			System.clearProperty("com.quavara.requestlogger." + name);
	}

	private void start(Class<? extends RequestLoggerFilter> filterClass) throws Exception {
		// Port 0 makes Jetty bind a free port, which send reads back from the connector.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		// The filter wraps direct requests only, not forwards or includes.
		filterHolder = context.addFilter(filterClass, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(EchoServlet.class, "/*");
		server.setHandler(context);
		server.start();
	}

	private HttpURLConnection send(String pathAndQuery, String contentType, String body) throws IOException {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + pathAndQuery).openConnection();
		// The header lists two addresses; the tests expect the first one to be recorded as the
		// client address.
		connection.setRequestProperty("X-Forwarded-For", "192.0.2.1, 198.51.100.1");
		connection.setRequestProperty("User-Agent", "test-agent");
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			connection.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// Forces the request to be sent and the response to arrive, so the filter has finished
		// before the test checks its effects; a 500 response is returned, not thrown.
		connection.getResponseCode();
		return connection;
	}

	private static Map<String, Object> savedData() throws InterruptedException {
		// poll returns null after five seconds with no record, which makes the test fail with a
		// NullPointerException.
		return saved.poll(5, TimeUnit.SECONDS).getData();
	}

	private static ResultSet firstRow(Connection connection) throws Exception {
		// Up to 50 tries 100 ms apart, about five seconds, because rows are written on the
		// persister's schedule, not during the request.
		for (int tries = 0; tries < 50; tries++) {
			ResultSet row = connection.createStatement().executeQuery("SELECT * FROM request_log");
			if (row.next())
				return row;
			Thread.sleep(100);
		}
		throw new AssertionError("no row written");
	}

	@Test
	public void logsStartAndEndWithPasswordsMasked() throws Exception {
		start(RequestLoggerFilter.class);
		send("/page?a=1&password=secret", null, null);
		// Expects exactly two tab-separated lines per request: START with an empty status field
		// and END with the status, both with the password value replaced by six asterisks.
		assertEquals(Arrays.asList("START\t192.0.2.1\t\tGET\t/page?a=1&password=******",
			"END\t192.0.2.1\t200\tGET\t/page?a=1&password=******"), logged);
	}

	@Test
	public void passesBodyOnAndPersistsRecordOfEachRequest() throws Exception {
		start(RequestLoggerFilter.class);
		HttpURLConnection json = send("/json", "application/json", "{\"password\":\"secret\"}");
		// The servlet still receives the unmasked body, while the persisted copy below is masked.
		assertEquals("{\"password\":\"secret\"}", IOUtils.toString(json.getInputStream(), "UTF-8"));
		Map<String, Object> data = savedData();
		// Expects exactly ten keys in the persisted record.
		assertEquals(10, data.size());
		assertEquals(Arrays.asList("192.0.2.1", "POST", "/json", "application/json", "{\"password\":\"******\"}", 200),
			Arrays.asList(data.get("requestIP"), data.get("method"), data.get("path"), data.get("requestContentType"),
				data.get("requestBody"), data.get("responseStatus")));
		// These Java types match the TIMESTAMP and BIGINT codes registered for the two properties.
		assertTrue(data.get("startTime") instanceof Timestamp && data.get("duration") instanceof Long);

		// Masking is expected for form bodies and for plain text in key=value form alike.
		send("/form", "application/x-www-form-urlencoded", "password=secret");
		assertEquals("password=******", savedData().get("requestBody"));
		send("/text", "text/plain", "a=1&password=secret");
		assertEquals("a=1&password=******", savedData().get("requestBody"));
		send("/upload", "multipart/form-data; boundary=b", "--b\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\nx\r\n--b--\r\n");
		// A multipart body is expected not to be recorded at all.
		assertNull(savedData().get("requestBody"));
		assertEquals(500, send("/page?fail=1", null, null).getResponseCode());
		// A request that fails in the servlet is still persisted, with the exception text in the
		// error property.
		assertTrue(((String) savedData().get("error")).contains("ServletException: failed on purpose"));
	}

	@Test
	public void dropsRecordWhenQueueIsFull() throws Exception {
		// A queue limit of one and a one-minute period mean nothing is drained, so the second
		// record overflows the queue.
		System.setProperty("com.quavara.requestlogger.queue-max-size", "1");
		System.setProperty("com.quavara.requestlogger.persist-period-in-millis", "60000");
		start(RequestLoggerFilter.class);
		assertEquals(200, send("/first", null, null).getResponseCode());
		// The dropped record must not affect the response, which still returns 200.
		assertEquals(200, send("/second", null, null).getResponseCode());
		assertTrue(logged.contains("queue is too large"));
	}

	@Test
	public void isManagedOverJmx() throws Exception {
		start(RequestLoggerFilter.class);
		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		// The filter is expected to register itself under this name on the platform MBean server.
		ObjectName name = new ObjectName("com.quavara.requestlogger:type=RequestLoggerFilter");
		mbeanServer.setAttribute(name, new Attribute("Enabled", false));
		send("/disabled", null, null);
		// While disabled, no record may appear within 300 ms.
		assertNull(saved.poll(300, TimeUnit.MILLISECONDS));
		mbeanServer.setAttribute(name, new Attribute("Enabled", true));
		send("/enabled", null, null);
		assertEquals("/enabled", savedData().get("path"));

		RequestLoggerFilter filter = (RequestLoggerFilter) filterHolder.getFilter();
		ScheduledExecutorService firstScheduler = filter.getExecutorService();
		// Changing the period is expected to shut down the running scheduler and start a new one.
		mbeanServer.setAttribute(name, new Attribute("PeriodInMillis", 60L));
		assertEquals(60L, mbeanServer.getAttribute(name, "PeriodInMillis"));
		assertTrue(firstScheduler.isShutdown());
		assertNotSame(firstScheduler, filter.getExecutorService());
		// Stopping the server must shut down the current scheduler and unregister the MBean;
		// tearDown then stops the server again.
		server.stop();
		assertTrue(filter.getExecutorService().isShutdown());
		assertFalse(mbeanServer.isRegistered(name));
	}

	@Test
	public void subclassHooksReachPersister() throws Exception {
		start(UserAgentFilter.class);
		send("/page", null, null);
		assertEquals("test-agent", savedData().get("userAgent"));
		// The subclass hook has to change the registry that the persister receives, not only the
		// request data.
		assertEquals(Types.VARCHAR, savedRegistry.getDataType("userAgent"));
	}

	@Test
	public void jdbcPersisterWritesRowsIntoRequestLog() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, so the
		// filter's connections and this one see the same table.
		String url = "jdbc:h2:mem:requests;DB_CLOSE_DELAY=-1";
		Connection connection = DriverManager.getConnection(url);
		connection.createStatement().execute("RUNSCRIPT FROM 'classpath:request_log.sql'");
		// JdbcPersister inserts a column for each registered property, so the subclass's extra
		// property needs its own column.
		connection.createStatement().execute("ALTER TABLE request_log ADD COLUMN userAgent VARCHAR(255)");
		// Without this property the filter falls back to its default persister, which writes
		// through JDBC to the URL set next.
		System.clearProperty("com.quavara.requestlogger.persister");
		System.setProperty("com.quavara.requestlogger.jdbc-url", url);
		start(UserAgentFilter.class);
		send("/form", "application/x-www-form-urlencoded", "password=secret");
		ResultSet row = firstRow(connection);
		assertEquals("password=******", row.getString("requestBody"));
		assertEquals(200, row.getInt("responseStatus"));
		assertTrue(row.getLong("duration") >= 0 && row.getTimestamp("startTime") != null);
		// A successful request leaves the error column NULL.
		assertNull(row.getString("error"));
		assertEquals("test-agent", row.getString("userAgent"));
		connection.close();
	}

	@Test
	public void persistErrorIsLoggedAndRequestsGoOn() throws Exception {
		System.clearProperty("com.quavara.requestlogger.persister");
		// IFEXISTS=TRUE makes H2 refuse to create the database, so every connection attempt by the
		// persister fails.
		System.setProperty("com.quavara.requestlogger.jdbc-url", "jdbc:h2:./target/missing;IFEXISTS=TRUE");
		start(RequestLoggerFilter.class);
		assertEquals(200, send("/first", null, null).getResponseCode());
		// Waits up to about five seconds for the persister's error message.
		for (int tries = 0; tries < 50 && !logged.contains("Error persisting requests"); tries++)
			Thread.sleep(100);
		assertTrue(logged.contains("Error persisting requests"));
		// After a failed persist the filter must keep serving requests normally.
		assertEquals(200, send("/second", null, null).getResponseCode());
	}
}

package com.quavara.requestlogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * Keeps the body the first time it is read, and serves every read from that copy.
 */
class CachedPayloadRequest extends HttpServletRequestWrapper {
	private ByteArrayInputStream payload;

	CachedPayloadRequest(HttpServletRequest request) {
		super(request);
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		if (payload == null) {
			payload = new ByteArrayInputStream(IOUtils.toByteArray(super.getInputStream()));
		}
		return new ServletInputStream() {
			@Override
			public int read() {
				return payload.read();
			}

			@Override
			public int read(byte[] buffer, int offset, int length) {
				return payload.read(buffer, offset, length);
			}
		};
	}

	@Override
	public BufferedReader getReader() throws IOException {
		String encoding = getCharacterEncoding();
		return new BufferedReader(new InputStreamReader(getInputStream(), encoding == null ? "ISO-8859-1" : encoding));
	}

	/**
	 * Makes the next read start at the beginning of the body again.
	 */
	void resetInputStream() {
		if (payload != null) {
			payload.reset();
		}
	}
}

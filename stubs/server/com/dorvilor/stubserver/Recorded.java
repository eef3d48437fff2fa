// Stand-in for the SDK's backend, used by the example and the tests (not part of the SDK):
// one HTTP request as the stand-in server received it, kept in order for the caller to read.
package com.dorvilor.stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One received HTTP request: method, path, raw query, headers, body, client address. */
public final class Recorded {

	public final String method;
	public final String path;
	/** The raw query string, or null. */
	public final String query;
	public final Map<String, List<String>> headers;
	public final byte[] body;
	public final String remoteAddress;

	Recorded(String method, String path, String query, Map<String, List<String>> headers, byte[] body,
			String remoteAddress) {
		this.method = method;
		this.path = path;
		this.query = query;
		this.headers = Collections.unmodifiableMap(headers);
		this.body = body;
		this.remoteAddress = remoteAddress;
	}

	/** The first value of a header, by case-insensitive name, or null. */
	public String header(String name) {
		for (Map.Entry<String, List<String>> e : headers.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
				return e.getValue().get(0);
			}
		}
		return null;
	}

	/** The body as UTF-8 text. */
	public String text() {
		return new String(body, StandardCharsets.UTF_8);
	}

	/** The decoded query parameters. */
	public Map<String, String> queryParams() {
		return decodeForm(query);
	}

	/** The body decoded as application/x-www-form-urlencoded. */
	public Map<String, String> form() {
		return decodeForm(text());
	}

	/** The parts of a multipart/form-data body, name to bytes, in order; empty for any other body. */
	public Map<String, byte[]> parts() {
		Map<String, byte[]> parts = new LinkedHashMap<>();
		String type = header("Content-Type");
		Matcher m = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (m == null || !m.find()) {
			return parts;
		}
		// ISO-8859-1 maps each byte to one char and back, so indexes and bytes are kept exactly.
		String all = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + m.group(1);
		int at = all.indexOf(delimiter);
		while (at >= 0) {
			int start = at + delimiter.length();
			if (all.startsWith("--", start)) {
				break;
			}
			int headersEnd = all.indexOf("\r\n\r\n", start);
			int next = all.indexOf("\r\n" + delimiter, start);
			if (headersEnd < 0 || next < 0 || headersEnd > next) {
				break;
			}
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(all.substring(start, headersEnd));
			if (name.find()) {
				parts.put(name.group(1), all.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
			}
			at = next + 2;
		}
		return parts;
	}

	static Map<String, String> decodeForm(String s) {
		Map<String, String> out = new LinkedHashMap<>();
		if (s == null || s.isEmpty()) {
			return out;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return out;
	}

	@Override
	public String toString() {
		return method + " " + path + (query == null ? "" : "?" + query) + " (" + body.length + " bytes)";
	}
}

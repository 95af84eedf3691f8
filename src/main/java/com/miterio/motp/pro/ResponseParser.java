/*
 * Splits a response at the pipe character into exactly two fields; getFirst and getSecond stay
 * null until parse returns 0.
 */
package com.miterio.motp.pro;

public class ResponseParser {
	private String responseValue;
	private String token;
	private String next;

	public ResponseParser(String value) {
		responseValue = value;
	}

	public String getSecond() {
		return next;
	}

	public String getFirst() {
		return token;
	}

	public int parse() {
		// Trailing empty parts are dropped by split, so "a|" yields one part and returns -1.
		String[] parts = responseValue.split("\\|");
		if (parts == null || parts.length != 2) {
			return -1;
		}

		token = parts[0];
		next = parts[1];
		return 0;
	}
}

/*
 * Turns JSON text into plain Java values and back. parse and object run a recursive descent over
 * the text with one shared cursor, mPos: value picks the kind of value by the next non-space
 * character, and string consumes a quoted string along with its escapes. write walks maps, lists
 * and strings recursively and gives any other value its toString form. Errors are thrown as
 * IllegalArgumentException carrying the cursor position and the whole text.
 */
package com.zenrenex.tiles.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON reader and writer for TilesServer, the stand-in for the app's own server used in
 * local runs and tests. Objects become LinkedHashMap (key order kept), arrays ArrayList, numbers
 * Long (or Double when they have a fraction or exponent), plus String, Boolean and null.
 */
final class Json {
	private final String mText;
	private int mPos;

	private Json(String text) {
		mText = text;
	}

	/**
	 * Parses one JSON value; anything but white space after it is an error.
	 */
	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.space();
		if (p.mPos != text.length()) {
			throw p.error("trailing text");
		}
		return v;
	}

	/**
	 * Parses a JSON object, failing on any other value.
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> object(String text) {
		Object v = parse(text);
		if (!(v instanceof Map)) {
			throw new IllegalArgumentException("not a JSON object: " + text);
		}
		return (Map<String, Object>) v;
	}

	static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof String) {
			quote(sb, (String) v);
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<?>) v) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else {
			sb.append(v);
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("JSON " + what + " at " + mPos + ": " + mText);
	}

	private void space() {
		while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
			mPos++;
		}
	}

	private char next() {
		space();
		if (mPos >= mText.length()) {
			throw error("unexpected end");
		}
		return mText.charAt(mPos);
	}

	private Object value() {
		char c = next();
		if (c == '{') {
			mPos++;
			Map<String, Object> m = new LinkedHashMap<>();
			if (next() == '}') {
				mPos++;
				return m;
			}
			while (true) {
				if (next() != '"') {
					throw error("expected a key");
				}
				String k = string();
				if (next() != ':') {
					throw error("expected ':'");
				}
				mPos++;
				m.put(k, value());
				char d = next();
				mPos++;
				if (d == '}') {
					return m;
				} else if (d != ',') {
					throw error("expected ',' or '}'");
				}
			}
		} else if (c == '[') {
			mPos++;
			List<Object> l = new ArrayList<>();
			if (next() == ']') {
				mPos++;
				return l;
			}
			while (true) {
				l.add(value());
				char d = next();
				mPos++;
				if (d == ']') {
					return l;
				} else if (d != ',') {
					throw error("expected ',' or ']'");
				}
			}
		} else if (c == '"') {
			return string();
		} else if (mText.startsWith("true", mPos)) {
			mPos += 4;
			return Boolean.TRUE;
		} else if (mText.startsWith("false", mPos)) {
			mPos += 5;
			return Boolean.FALSE;
		} else if (mText.startsWith("null", mPos)) {
			mPos += 4;
			return null;
		}
		int start = mPos;
		while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
			mPos++;
		}
		String num = mText.substring(start, mPos);
		try {
			if (num.matches("-?[0-9]+")) {
				return Long.valueOf(num);
			}
			return Double.valueOf(num);
		} catch (NumberFormatException e) {
			throw error("bad value");
		}
	}

	private String string() {
		StringBuilder sb = new StringBuilder();
		mPos++;
		while (true) {
			if (mPos >= mText.length()) {
				throw error("unterminated string");
			}
			char c = mText.charAt(mPos++);
			if (c == '"') {
				return sb.toString();
			} else if (c != '\\') {
				sb.append(c);
			} else {
				char e = mText.charAt(mPos++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
					mPos += 4;
					break;
				default: sb.append(e);
				}
			}
		}
	}
}

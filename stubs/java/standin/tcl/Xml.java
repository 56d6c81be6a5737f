/*
 * Part of the stand-in for TCL devices and the TCL cloud (see TclStandIn): a small XML tree and a
 * reader that takes one tag or text run at a time, for the devices' datagrams and the XMPP stream.
 * Only XML's own spaces separate names and attributes, and an attribute name starts with a letter,
 * '_' or ':'.
 */
package standin.tcl;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Xml {
	static final int OPEN = 0, CLOSE = 1, EMPTY = 2;

	final String name;
	final Map<String, String> attrs = new LinkedHashMap<String, String>();
	final List<Xml> kids = new ArrayList<Xml>();
	final StringBuilder text = new StringBuilder();
	int kind; // kind of the token this element was read from

	Xml(String name) {
		this.name = name;
	}

	String attr(String n) {
		return attrs.get(n);
	}

	Xml child(String n) {
		for (Xml k : kids) {
			if (k.name.equals(n) || k.name.endsWith(":" + n)) {
				return k;
			}
		}
		return null;
	}

	String childText(String n) {
		Xml k = child(n);
		return k == null ? null : k.text.toString();
	}

	/** Reads a whole document and gives its root element, or null. */
	static Xml parse(String s) throws IOException {
		Tokens t = new Tokens(new StringReader(s));
		List<Xml> stack = new ArrayList<Xml>();
		Object o;
		while ((o = t.next()) != null) {
			if (o instanceof String) {
				if (!stack.isEmpty()) {
					stack.get(stack.size() - 1).text.append((String) o);
				}
				continue;
			}
			Xml e = (Xml) o;
			if (e.kind == CLOSE) {
				if (stack.isEmpty() || !stack.get(stack.size() - 1).name.equals(e.name)) {
					throw new IOException("not well-formed at </" + e.name + ">");
				}
				Xml done = stack.remove(stack.size() - 1);
				if (stack.isEmpty()) {
					return done;
				}
				continue;
			}
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).kids.add(e);
			} else if (e.kind == EMPTY) {
				return e;
			}
			if (e.kind == OPEN) {
				stack.add(e);
			}
		}
		throw new IOException("incomplete document");
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	static String unesc(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int semi = c == '&' ? s.indexOf(';', i) : -1;
			if (semi < 0) {
				b.append(c);
				continue;
			}
			String ent = s.substring(i + 1, semi);
			if (ent.equals("lt")) {
				b.append('<');
			} else if (ent.equals("gt")) {
				b.append('>');
			} else if (ent.equals("amp")) {
				b.append('&');
			} else if (ent.equals("quot")) {
				b.append('"');
			} else if (ent.equals("apos")) {
				b.append('\'');
			} else if (ent.startsWith("#x")) {
				b.appendCodePoint(Integer.parseInt(ent.substring(2), 16));
			} else if (ent.startsWith("#")) {
				b.appendCodePoint(Integer.parseInt(ent.substring(1)));
			} else {
				b.append(c);
				continue;
			}
			i = semi;
		}
		return b.toString();
	}

	/** Gives a String for text, an Xml (kind OPEN, CLOSE or EMPTY) for a tag, null at the end. */
	static final class Tokens {
		private final Reader in;
		private int peek = -2;

		Tokens(Reader in) {
			this.in = in;
		}

		private int read() throws IOException {
			if (peek != -2) {
				int c = peek;
				peek = -2;
				return c;
			}
			return in.read();
		}

		private static boolean space(int c) {
			return c == ' ' || c == '\t' || c == '\r' || c == '\n';
		}

		private int need() throws IOException {
			int c = read();
			if (c < 0) {
				throw new IOException("end of input inside a tag");
			}
			return c;
		}

		Object next() throws IOException {
			int c = read();
			if (c < 0) {
				return null;
			}
			if (c != '<') {
				StringBuilder b = new StringBuilder();
				while (c >= 0 && c != '<') {
					b.append((char) c);
					c = read();
				}
				peek = c;
				return unesc(b.toString());
			}
			c = need();
			if (c == '?' || c == '!') {
				// declaration or comment: skipped up to its '>'
				while (need() != '>') {
				}
				return next();
			}
			boolean close = c == '/';
			if (close) {
				c = need();
			}
			StringBuilder n = new StringBuilder();
			while (c != '>' && c != '/' && !space(c)) {
				n.append((char) c);
				c = need();
			}
			Xml e = new Xml(n.toString());
			e.kind = close ? CLOSE : OPEN;
			while (true) {
				while (space(c)) {
					c = need();
				}
				if (c == '>') {
					return e;
				}
				if (c == '/') {
					need();
					e.kind = EMPTY;
					return e;
				}
				if (!Character.isLetter(c) && c != '_' && c != ':') {
					throw new IOException("not well-formed: attribute name at " + (char) c);
				}
				StringBuilder an = new StringBuilder();
				while (c != '=' && !space(c)) {
					an.append((char) c);
					c = need();
				}
				while (c != '\'' && c != '"') {
					c = need();
				}
				int q = c;
				StringBuilder av = new StringBuilder();
				while ((c = need()) != q) {
					av.append((char) c);
				}
				e.attrs.put(an.toString(), unesc(av.toString()));
				c = need();
			}
		}
	}
}

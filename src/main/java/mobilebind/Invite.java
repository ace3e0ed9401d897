/*
 * Turns what was typed, or what a discovery reply carried, into one invite string, and parses that
 * string into host, port and token. normalize accepts a full invite or a bare IPv4 address with an
 * optional port, filling in Session.PORT and an empty token. parse runs normalize first, so its
 * port group is always present.
 */
package mobilebind;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Where a transfer goes: a receiver's invite (address, port and one-time token) or a typed IPv4 address. */
final class Invite {
	/**
	 * Each octet is limited to 0–255 and the port to 1–5 digits; form checks the port's range.
	 */
	private static final Pattern IPV4 = Pattern.compile("((?:(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1?\\d?\\d))(?::(\\d{1,5}))?");
	private static final Pattern INVITE = Pattern.compile(Pattern.quote(Session.SCHEME) + IPV4.pattern() + "/([A-Za-z0-9-]*)");

	final String host;
	final int port;
	final String token;

	private Invite(String host, int port, String token) {
		this.host = host;
		this.port = port;
		this.token = token;
	}

	/** The target in one form: archiver-lan://a.b.c.d:port/token (the token may be empty). */
	static String normalize(String text) throws Exception {
		String value = text.trim();
		String lower = value.toLowerCase(java.util.Locale.ROOT);
		if (lower.startsWith("http://") || lower.startsWith("https://")) throw Texts.fail(Texts.HTTPS_ADDRESS);
		Matcher invite = INVITE.matcher(value);
		if (invite.matches()) return form(invite.group(1), invite.group(2), invite.group(3));
		Matcher address = IPV4.matcher(value);
		if (address.matches()) return form(address.group(1), address.group(2), "");
		// The message depends on whether the text began as an invite.
		throw Texts.fail(value.startsWith(Session.SCHEME) ? Texts.INVITE_INVALID : Texts.IPV4);
	}

	private static String form(String host, String port, String token) throws Exception {
		int number = port == null ? Session.PORT : Integer.parseInt(port);
		// "99999" passes the pattern but fails here.
		if (number < 1 || number > 65535) throw Texts.fail(Texts.IPV4);
		return Session.SCHEME + host + ":" + number + "/" + token;
	}

	static Invite parse(String text) throws Exception {
		Matcher invite = INVITE.matcher(normalize(text));
		if (!invite.matches()) throw Texts.fail(Texts.INVITE_INVALID);
		return new Invite(invite.group(1), Integer.parseInt(invite.group(2)), invite.group(3));
	}
}

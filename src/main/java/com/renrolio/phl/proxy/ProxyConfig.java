package com.renrolio.phl.proxy;

import com.renrolio.phl.codec.Base64;

/**
 * Proxy configuration (host and port) that also supports a basic auth
 * {@link #getAuth auth string}.
 */
public class ProxyConfig
{
	private static final int[] cipherKey = {
		0x00 // placeholder key
	};

	private static final com.renrolio.phl.xor.XorCipher cipher =
		new com.renrolio.phl.xor.XorCipher(cipherKey);

	/**
	 * Set to the current proxy config, or <code>null</code>.
	 */
	private static ProxyConfig current = null;

	/**
	 * Every URL gets the same shared config; the argument does not select among configs.
	 */
	public static ProxyConfig forUrl(java.net.URL url)
	{
		return current;
	}

	public static ProxyConfig lookup(String hostname)
	{
		return current;
	}

	/**
	 * Replaces the config for every host; the hostname is not kept.
	 */
	public static void setInstance(String hostname, ProxyConfig config)
	{
		current = config;
	}

	private String host = null;
	private int port = -1;
	private String user = null;
	private String password = null;
	private String auth = null;

	public ProxyConfig(String host, int port, String user, String password)
	{
		this.host = host;
		this.port = port;
		setCredentials(user, password);
	}

	/**
	 * @param configString
	 *      <pre>host:port (no auth)
	 *user@host:port
	 *user:pass@host:port</pre>
	 */
	public ProxyConfig(String configString)
		throws java.text.ParseException
	{
		configString = decodeConfig(configString);

		// The first '@' splits credentials from host, so a password cannot hold '@'. Later colons
		// stay in the password: "u:p:q@h:8080" gives user "u", password "p:q".
		int at = configString.indexOf("@");

		if (at < 0) {
			// No user/pass.

			setCredentials(null, null);
			parseHostPort(configString);
		}
		else {
			String userPass = configString.substring(0, at).trim();
			String hostPort = configString.substring(at + 1).trim();

			int colon = userPass.indexOf(":");

			if (colon < 0) {
				// Has user but no pass.

				setCredentials(userPass, null);
				parseHostPort(hostPort);
			}
			else {
				// Has user and pass.

				setCredentials(userPass.substring(0, colon).trim(),
					userPass.substring(colon + 1).trim());
				parseHostPort(hostPort);
			}
		}
	}

	public String getHost() { return host; }
	public int getPort() { return port; }
	public String getAuth() { return auth; }

	/**
	 * Build the config string for this instance, in the form accepted by
	 * the {@link #ProxyConfig(String)} constructor.
	 */
	public String toConfigString()
	{
		if (user == null && password == null)
			return new StringBuffer()
				.append(host).append(":").append(port)
				.toString();

		if (user == null)
			// Has pass, but no user. I don't think this is valid.

			return new StringBuffer()
				.append(host).append(":").append(port)
				.toString();

		if (password == null)
			// Has user, no pass.

			return new StringBuffer()
				.append(user).append("@").append(host).append(":").append(port)
				.toString();

		// Has user and pass.

		return new StringBuffer()
			.append(user).append(":").append(password)
			.append("@").append(host).append(":").append(port)
			.toString();
	}

	// Object overrides.

	public String toString()
	{
		return new StringBuffer().append("Proxy(")
			.append(toConfigString()).append(")")
			.toString();
	}

	private void parseHostPort(String hostPort)
		throws java.text.ParseException
	{
		int colon = hostPort.indexOf(":");
		// A colon at index 0, as in ":8080", is not a port separator; the whole text becomes the
		// host and the port defaults to 80.
		if (colon > 0) {
			// Has host and port.

			host = hostPort.substring(0, colon).trim();

			String portString = hostPort.substring(colon + 1).trim();

			try {
				port = Integer.parseInt(portString);
			}
			catch (NumberFormatException ex) {
				throw new java.text.ParseException(
					new StringBuffer().append("Bad proxy port '")
					.append(portString)
					.append("' in config '")
					.append(hostPort).append("'.")
					.toString(), 0);
			}
		}
		else {
			// Just a host name.

			host = hostPort.trim();
			port = 80;
		}
	}

	private void setCredentials(String user, String password)
	{
		if (user == null || user.length() == 0)
			this.user = null;
		else
			this.user = user;

		this.password = password;

		// Auth needs both parts, and an empty password still counts. Example: user "a" and
		// password "b" encode "a:b" as "YTpi", using the platform default charset.
		if (this.user != null && this.password != null) {
			// Have a password, make auth string.

			auth = Base64.encode(
				(new StringBuffer()
					.append(this.user).append(":").append(this.password))
					.toString().getBytes());
		}
		else
			// No auth.

			auth = null;
	}

	/**
	 * Scramble this proxy configuration with a reversible encoding.
	 * @return
	 *   The encoded config string, delimited by a section sign at the
	 *   beginning and by '!' at the end.
	 */
	public String toEncryptedString()
	{
		String config = toConfigString();
		byte[] bytes = cipher.xorBytes(config.getBytes());
		String base64 = Base64.encode(bytes);
		return new StringBuffer()
			.append('\u00A7').append(base64).append('!')
			.toString();
	}

	/**
	 * @param base64String
	 *   The output from {@link #toEncryptedString}, or a plain config
	 *   string, which is returned unchanged.
	 */
	private static String decodeConfig(String base64String)
	{
		int len = base64String.length();

		// An empty string throws StringIndexOutOfBoundsException at charAt(0). Only text starting
		// with the section sign and ending with '!' is taken as encoded.
		if (base64String.charAt(0) != '\u00A7' || base64String.charAt(len - 1) != '!')
			return base64String;

		byte[] bytes = Base64.decode(base64String.substring(1));

		return new String(cipher.process(bytes));
	}
}

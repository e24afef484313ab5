package hr.fer.tel.nims.dsa.client.sipAgent;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.sip.InvalidArgumentException;
import javax.sip.address.Hop;

public class HopImpl implements Hop {
	/**
	 * Hop that can be interpreted by the Router and used to route a request to
	 * a proxy server. If the transport is not present, UDP is assumed.
	 * 
	 * A Hop represents the location on the Internet where the message is to be
	 * sent. The constructors for a Hop take a string representation of the
	 * form: [IPaddress | domainName] [: port] [/ transport]
	 * 
	 * Note: This is not a request URI! The hop must be in the form conforming
	 * to the following ABNF syntax: hop =
	 * [IPv4address|IPv6address|hostname][":"port][ "/" transport ] transport =
	 * "UDP" | "TCP" | token hostname = *(domainlabel ".") toplabel [ "." ]
	 * domainlabel = alphanum | alphanum *( alphanum | "-" ) alphanum toplabel =
	 * ALPHA | ALPHA *( alphanum | "-" ) alphanum IPv4address = 1*3DIGIT "." 1
	 * *3DIGIT "." 1*3DIGIT "." 1*3DIGIT IPv6address = hexpart [":" IPv4address]
	 * hexpart = hexseq | hexseq "::" [hexseq] | "::" [hexseq] hexseq = hex4 *(
	 * ":" hex4) hex4 = 1*4HEXDIG port = 1*DIGIT
	 * 
	 * Port range: 1024 <= portnumber <= 65535, default port: 5060
	 * 
	 * Default transport: UDP
	 */

	/**
	 * Host
	 */
	private String host;

	/**
	 * Port
	 */
	private int port;

	/**
	 * Transport
	 */
	private String transport;

	/**
	 * Transport that is UDP.
	 */
	public static final String UDP = "UDP";

	/**
	 * Transport that is TCP.
	 */
	public static final String TCP = "TCP";

	/**
	 * Instantiates a Hop from its string form, using the default port and
	 * transport where they are not given.
	 * 
	 * @param hop
	 *            string form of the hop
	 * 
	 * @throws InvalidArgumentException
	 *             if the hop does not conform to specified syntax
	 */
	public HopImpl(String hop) throws InvalidArgumentException {
		String portandtrans = null;
		boolean portSpecified = false;

		if (hop == null)
			throw new InvalidArgumentException("Hop mustn't be null");
		if (hop.equals(""))
			throw new InvalidArgumentException("Hop mustn't be empty");

		/*
		 * First check if it's IPv6
		 */
		if (hop.indexOf('[') != -1) {
			// Bracketed IPv6 must start with '[' and contain ']'. The host keeps its brackets,
			// e.g. "[::1]:5070/TCP" gives host "[::1]".
			if ((hop.indexOf(']') != -1) && (hop.indexOf('[') == 0))
				host = hop.substring(0, hop.indexOf(']') + 1);
			else
				throw new InvalidArgumentException(
						"Invalid format for IPv6 address!");

			// Any text after ']' holds an optional ":port" and "/transport".
			if (hop.length() > (hop.indexOf(']') + 1)) {
				portandtrans = hop.substring(hop.indexOf(']') + 1,
						hop.length());
				if (portandtrans.indexOf(':') != -1) {
					// Keeps only the text after the colon, e.g. ":5070/TCP" becomes "5070/TCP".
					portandtrans = portandtrans.substring((portandtrans
							.indexOf(':') + 1), portandtrans.length());

					StringTokenizer myTokens = new StringTokenizer(portandtrans,
							"/");
					try {
						// Non-numeric port text is reported as InvalidArgumentException rather
						// than NumberFormatException.
						port = Integer.valueOf(myTokens.nextToken());
					} catch (NumberFormatException nfe) {
						throw new InvalidArgumentException(
								"Port number is invalid");
					}
					try {
						transport = myTokens.nextToken();
					} catch (NoSuchElementException nsee) {
						transport = UDP;
					}
				} else {
					// With no colon, the rest is expected to start with '/', which substring(1)
					// drops, e.g. "[::1]/TCP" gives transport "TCP".
					port = 5060;
					transport = portandtrans.substring(1, portandtrans.length());
				}
			} else {
				port = 5060;
				transport = UDP;
			}
		} else {
			// Zero or one colon means a host name or IPv4 address. More than one colon is treated
			// as IPv6 without brackets.
			if (hop.indexOf(':') == hop.lastIndexOf(':')) { /* IPv4 */
				StringTokenizer myTokens = new StringTokenizer(hop, ":");
				try {
					// nextToken fails only when the hop holds nothing but the colon.
					host = myTokens.nextToken();
				} catch (NoSuchElementException nsee) {
					throw new InvalidArgumentException(
							"Hop mustn't be \":\"");
				}

				try {
					portandtrans = myTokens.nextToken();
					portSpecified = true;
				} catch (NoSuchElementException nsee) {
					port = 5060;
				}

				// Without a port, a transport may still follow the host, e.g. "host/TCP" gives
				// host "host" and transport "TCP".
				if (!portSpecified) {

					myTokens = new StringTokenizer(host, "/");
					host = myTokens.nextToken();
					try {
						transport = myTokens.nextToken();
					} catch (NoSuchElementException nsee) {
						transport = UDP;
					}
				} else {

					// E.g. "5070/TCP" gives port 5070 and transport "TCP". A missing transport
					// falls back to UDP.
					myTokens = new StringTokenizer(portandtrans, "/");

					try {
						port = Integer.valueOf(myTokens.nextToken());
					} catch (NumberFormatException nfe) {
						throw new InvalidArgumentException(
								"Port number is invalid");
					}

					try {
						transport = myTokens.nextToken();
					} catch (NoSuchElementException nsee) {
						transport = UDP;
					}

				}
			} else { /* Ipv6 */
				// A bare IPv6 hop cannot carry a port, so 5060 is used and brackets are added,
				// e.g. "::1/TCP" gives host "[::1]".
				port = 5060;
				StringTokenizer myTokens = new StringTokenizer(hop, "/");
				host = '[' + myTokens.nextToken() + ']';
				try {
					transport = myTokens.nextToken();
				} catch (NoSuchElementException nsee) {
					transport= UDP;
				}

			}
		}

		// This runs after every branch, so the default 5060 always passes. The accepted range is
		// 1024 to 65535 inclusive.
		if ((port < 1024) || (port > 65535))
			throw new InvalidArgumentException("Port number out of range");

		// Comparison ignores case, and the transport is stored as given, e.g. "tcp" stays
		// lowercase.
		if (!(transport.equalsIgnoreCase(UDP))
				&& !(transport.equalsIgnoreCase(TCP)))
			throw new InvalidArgumentException("Transport not suppported");

	}

	/**
	 * @param host
	 *            - the host specified by a domain name or IPv4 or IPv6
	 *            address.
	 * @param port
	 *            - the port to set.
	 * @param transport
	 *            - the transport to set
	 * @throws InvalidArgumentException
	 *             if the port is out of range or the transport is not supported.
	 */
	public HopImpl(String host, int port, String transport) throws InvalidArgumentException {
		super();
		this.host = host;
		this.port = port;
		this.transport = transport;
		// The fields are assigned before the checks, and the checks are the same as in the string
		// constructor.
		if ((port < 1024) || (port > 65535))
			throw new InvalidArgumentException("Port number out of range");

		if (!(transport.equalsIgnoreCase(UDP))
				&& !(transport.equalsIgnoreCase(TCP)))
			throw new InvalidArgumentException("Transport not suppported");
	}

	/**
	 * Get the host from the hop.
	 * 
	 * @return Host as a String (can be IPV4 address, IPv6 reference or host
	 *         name)
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Get the port number.
	 * 
	 * @return Port number assigned to the hop. If no port specified returns 5060
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Get the transport of the hop.
	 * 
	 * @return Transport specified in the hop. If not specified, returns UDP.
	 */
	public String getTransport() {
		return transport;
	}

}

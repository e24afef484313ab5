/*
 * Parses and validates the next destination for outgoing SIP traffic as a host, port and
 * transport, exposed through the javax.sip Hop interface. The string constructor accepts bracketed
 * IPv6 hosts, host:port forms and bare IPv6 addresses, each with an optional /transport suffix,
 * and fills in port 5060 and UDP where parts are absent. Both constructors end with the same
 * check: the port must lie in 1024 to 65535 and the transport must be UDP or TCP, ignoring case,
 * otherwise InvalidArgumentException is thrown. Fields are set only in constructors.
 */
package hr.fer.tel.nims.dsa.server.sipagent;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.sip.InvalidArgumentException;
import javax.sip.address.Hop;

/** Class HopImpl represents basic information about hop, or next destination which is on the
 * other side of the DSA server. Next destination can be proxy server or complete (non-proxy)
 * SIP client.
 */
public class HopImpl implements Hop {

    /**
     * Host as parsed; an IPv6 address keeps or gains its square brackets, e.g. "[2001:db8::1]".
     */
    private String host;

    private int port;

    /**
     * Kept in the case the caller supplied, so a hop built from "host:5070/tcp" reports "tcp", not
     * "TCP".
     */
    private String transport;

    public static final String UDP = "UDP";

    public static final String TCP = "TCP";

    /** Creates next destination from defined String.
     * @param hop format accepted for next destination is:
     * "atlanta.com:1234/UDP" or "atlanta.com:1255"
     * @throws InvalidArgumentException
     */
    public HopImpl(String hop) throws InvalidArgumentException {
        String portandtrans = null;
        boolean portSpecified = false;
        boolean transportSpecified = false;
        if (hop == null) {
            throw new InvalidArgumentException("Hop mustn't be null");
        }
        if (hop.equals("")) {
            throw new InvalidArgumentException("Hop mustn't be empty");
        }

        // Any '[' selects the bracketed IPv6 form, which must start with '[' and contain ']'; the
        // stored host includes both brackets.
        if (hop.indexOf('[') != -1) {
            if (hop.indexOf(']') == -1 || hop.indexOf('[') != 0) {
                throw new InvalidArgumentException("Invalid format for IPv6 address!");
            }
            else {
                host = hop.substring(0, hop.indexOf(']') + 1);
                // The text after ']' decides the rest: "[::1]:5070/TCP" gives 5070 and TCP,
                // "[::1]/TCP" gives 5060 and TCP, and "[::1]" alone gives 5060 and UDP.
                if (hop.length() > (hop.indexOf(']') + 1)) {
                    portandtrans = hop.substring(hop.indexOf(']') + 1, hop.length());
                    if (portandtrans.indexOf(':') != -1) {
                        // Only the part after the first colon is split on '/', so an empty or
                        // non-numeric port such as "[::1]:" or "[::1]:/TCP" is reported as an
                        // invalid port.
                        portandtrans = portandtrans.substring(portandtrans.indexOf(':') + 1, portandtrans.length());
                        StringTokenizer tokenizer = new StringTokenizer(portandtrans, "/");
                        try {
                            port = Integer.valueOf(tokenizer.nextToken());
                        }
                        catch (NumberFormatException | NoSuchElementException nfe) {
                            throw new InvalidArgumentException("Port number is invalid");
                        }
                        try {
                            transport = tokenizer.nextToken();
                        }
                        catch (NoSuchElementException nsee) {
                            transport = "UDP";
                        }
                    }
                    else {
                        port = 5060;
                        // Without a colon the remainder is taken to start with '/', and everything
                        // after that first character becomes the transport.
                        transport = portandtrans.substring(1, portandtrans.length());
                    }
                }
                else {
                    port = 5060;
                    transport = "UDP";
                }
            }
        }
        else {
            // At most one colon, including none, means a host name or IPv4 address with an
            // optional port.
            if (hop.indexOf(':') == hop.lastIndexOf(':')) {
                StringTokenizer tokenizer = new StringTokenizer(hop, ":");
                try {
                    host = tokenizer.nextToken();
                }
                catch (NoSuchElementException nsee) {
                    throw new InvalidArgumentException("Hop mustn't be \":\"");
                }
                try {
                    portandtrans = tokenizer.nextToken();
                    portSpecified = true;
                }
                catch (NoSuchElementException nsee) {
                    port = 5060;
                }
                // Without a port any transport is still attached to the host, as in
                // "atlanta.com/TCP", so the host token is split on '/' again.
                if (!portSpecified) {
                    tokenizer = new StringTokenizer(host, "/");
                    host = tokenizer.nextToken();
                    try {
                        transport = tokenizer.nextToken();
                    }
                    catch (NoSuchElementException nsee) {
                        transport = "UDP";
                    }

                }
                else {
                    // "atlanta.com:1234/UDP" gives port 1234 and UDP; a port with no transport
                    // falls back to UDP.
                    tokenizer = new StringTokenizer(portandtrans, "/");
                    try {
                        port = Integer.valueOf(tokenizer.nextToken());
                    }
                    catch (NumberFormatException nfe) {
                        throw new InvalidArgumentException("Port number is invalid");
                    }
                    try {
                        transport = tokenizer.nextToken();
                    }
                    catch (NoSuchElementException nsee) {
                        transport = "UDP";
                    }
                }
            }
            else {
                // several colons without brackets: bare IPv6 address
                port = 5060;
                // Brackets are added so the host matches the bracketed form: "2001:db8::1/TCP"
                // becomes host "[2001:db8::1]", port 5060, transport TCP; this form cannot carry a
                // port.
                StringTokenizer tokenizer = new StringTokenizer(hop, "/");
                host = '[' + tokenizer.nextToken() + ']';
                try {
                    transport = tokenizer.nextToken();
                }
                catch (NoSuchElementException nsee) {
                    transport = "UDP";
                }
            }
        }
        // Final check for every branch: 5060 passes, while a parsed 80 or 70000 is rejected.
        if (port < 1024 || port > 65535) {
            throw new InvalidArgumentException("Port number out of range");
        }
        // The empty if-body means accepted; any transport other than UDP or TCP, in any letter
        // case, throws.
        if (transport.equalsIgnoreCase(UDP) || transport.equalsIgnoreCase(TCP)) {
        }
        else {
            throw new InvalidArgumentException("Transport not suppported");
        }
    }

    /** Creates next destination, set by three values.
     * @param host host name or IP address with or without [], ex. "atlanta.com", "203.0.113.4"
     * @param port port number, ex. 1234
     * @param transport transport used for communication, accepted transpots: UDP, TCP
     * @throws InvalidArgumentException
     */
    public HopImpl(String host, int port, String transport) throws InvalidArgumentException {
        // Fields are assigned before validation, but a throw discards the object; the host is
        // stored as given and not checked.
        this.host = host;
        this.port = port;
        this.transport = transport;
        if (port < 1024 || port > 65535) {
            throw new InvalidArgumentException("Port number out of range");
        }
        if (transport.equalsIgnoreCase(UDP) || transport.equalsIgnoreCase(TCP)) {
        }
        else {
            throw new InvalidArgumentException("Transport not suppported");
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getTransport() {
        return transport;
    }
}

package hr.fer.tel.nims.dsa.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Reads a plain key file (NAME, IP_ADDRESS, PORT, ...) and stores its values under SIP stack
 * property keys. The getters read those keys and supply defaults for the optional ones.
 */
public class ConfigurationHandler {

	private String configurationFile;

	private Properties configurationProperties;

	/**
	 * The file is not read here. Until init runs, the getters return their defaults, e.g. port
	 * 5060 and UDP.
	 */
	public ConfigurationHandler(String configurationFile) {
		this.configurationFile = configurationFile;
		configurationProperties = new Properties();
	}

	/**
	 * Method initializes properties with values obtained from the configuration
	 * file.
	 * 
	 * @throws IOException
	 *             in case that the configuration file could not be found or
	 *             read.
	 * @throws IllegalArgumentException
	 *             in case that some value in the configuration file is
	 *             invalid.
	 */
	public void init() throws IOException, IllegalArgumentException {
		// The file is loaded into a separate Properties so that only the eight known keys reach
		// configurationProperties.
		Properties confProperties = new Properties();
		try (FileInputStream in = new FileInputStream(configurationFile)) {
			confProperties.load(in);
		}

		// A missing TRANSPORT, PORT, RETRANSMISSION or TRACE_LEVEL takes the getters' default.
		// Properties rejects null values, so the other keys are copied only when present: a
		// missing NAME or IP_ADDRESS then fails its check below, and missing logs stay unset.
		if (confProperties.getProperty("NAME") != null) {
			configurationProperties.setProperty(NAME_PROPERTY,
					confProperties.getProperty("NAME"));
		}
		if (confProperties.getProperty("IP_ADDRESS") != null) {
			configurationProperties.setProperty(ADDRESS_PROPERTY,
					confProperties.getProperty("IP_ADDRESS"));
		}
		configurationProperties.setProperty(TRANSPORT_PROPERTY,
				confProperties.getProperty("TRANSPORT", "UDP"));
		configurationProperties.setProperty(PORT_PROPERTY, confProperties
				.getProperty("PORT", "5060"));
		configurationProperties.setProperty(RETRANSMISSION_FILTER_PROPERTY,
				confProperties.getProperty("RETRANSMISSION", "OFF"));
		if (confProperties.getProperty("DEBUG_LOG") != null) {
			configurationProperties.setProperty(DEBUG_LOG_PROPERTY, confProperties
					.getProperty("DEBUG_LOG"));
		}
		if (confProperties.getProperty("SERVER_LOG") != null) {
			configurationProperties
					.setProperty(SERVER_LOG_PROPERTY, confProperties
							.getProperty("SERVER_LOG"));
		}
		configurationProperties.setProperty(TRACE_LEVEL_PROPERTY,
				confProperties.getProperty("TRACE_LEVEL", "16"));

		// The checks run only after all values are copied, so a failed check still leaves
		// configurationProperties filled. Their order decides which message is reported when
		// several values are bad.
		if (!isIpAddressValid(configurationProperties
				.getProperty(ADDRESS_PROPERTY))) {
			throw new IllegalArgumentException(
					"IP address value in the configuration file is invalid!");
		}

		if (!isNameValid(configurationProperties.getProperty(NAME_PROPERTY))) {
			throw new IllegalArgumentException(
					"The name for the user agent must be specified in the configuration file!");
		}

		if (!isTransportPortValid(configurationProperties
				.getProperty(PORT_PROPERTY))) {
			throw new IllegalArgumentException(
					"Transport protocol port number value in the configuration file is invalid!");
		}

		if (!isTransportProtocolValid(configurationProperties
				.getProperty(TRANSPORT_PROPERTY))) {
			throw new IllegalArgumentException(
					"Transport protocol value in the configuration file is invalid!");
		}

		if (!isSipRetransmissionFilterValid(configurationProperties
				.getProperty(RETRANSMISSION_FILTER_PROPERTY))) {
			throw new IllegalArgumentException(
					"SIP retransmission filter value in the configuration file is invalid!");
		}

		if (!isStackTraceLevelValid(configurationProperties
				.getProperty(TRACE_LEVEL_PROPERTY))) {
			throw new IllegalArgumentException(
					"Trace level value in the configuration file is invalid!");
		}
	}

	/**
	 * Method checks whether the specified IP address (for SIP stack) is valid.
	 * 
	 * @param ipAddress
	 *            represents IP address to check.
	 * @return True if the specified IP address is valid, false otherwise.
	 */
	private boolean isIpAddressValid(String ipAddress) {
		if (ipAddress == null) {
			return false;
		}

		if (ipAddress.compareTo("") == 0) {
			return false;
		}

		StringTokenizer addressTokenizer = new StringTokenizer(ipAddress,
				".");

		String firstOctet = addressTokenizer.nextToken();
		String secondOctet;
		String thirdOctet;
		String fourthOctet;

		// Fewer than four dot-separated parts, such as "10.0.1", fail here.
		try {
			secondOctet = addressTokenizer.nextToken();
			thirdOctet = addressTokenizer.nextToken();
			fourthOctet = addressTokenizer.nextToken();
			// So do more than four, such as "10.0.1.2.3".
			if (addressTokenizer.hasMoreTokens()) {
				return false;
			}
		} catch (NoSuchElementException nsee) {
			return false;
		}

		int firstValue;
		int secondValue;
		int thirdValue;
		int fourthValue;

		try {
			firstValue = Integer.parseInt(firstOctet);
			secondValue = Integer.parseInt(secondOctet);
			thirdValue = Integer.parseInt(thirdOctet);
			fourthValue = Integer.parseInt(fourthOctet);

			// parseInt accepts a leading minus sign, so negative parts reach this check instead of
			// failing as format errors.
			if (firstValue <= -1 || secondValue <= -1 || thirdValue <= -1
					|| fourthValue <= -1) {
				return false;
			}

			if (firstValue > 255 || secondValue > 255 || thirdValue > 255
					|| fourthValue > 255) {
				return false;
			}

			if (firstValue == 0 || fourthValue == 0) {
				return false;
			}

			return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}

	/**
	 * Method checks whether the name for the user agent is valid. Actually this
	 * method only checks whether the name is not null value.
	 * 
	 * @param name
	 *            represents name to check.
	 * @return True if the specified name is valid, false otherwise.
	 */
	private boolean isNameValid(String name) {
		if (name == null) {
			return false;
		}

		return true;
	}

	/**
	 * Method checks whether the specified value as a port for the transport
	 * protocol is valid.
	 * 
	 * @param portString
	 *            represents port for the transport protocol to check.
	 * @return True if the specified port for the transport protocol is valid,
	 *         false otherwise.
	 */
	private boolean isTransportPortValid(String portString) {
		// An absent port is allowed because getTransportPort falls back to 5060. The other
		// optional checks treat null the same way.
		if (portString == null) {
			return true;
		}

		int port;

		try {
			port = Integer.parseInt(portString);
		} catch (NumberFormatException nfe) {
			return false;
		}

		// The accepted range is 1025 to 65535, so ports below 1025 are refused.
		if (port > 65535 || port < 1025) {
			return false;
		}

		return true;
	}

	/**
	 * Method checks whether the specified transport protocol is valid. Valid
	 * values are "udp" and "tcp" (the both of them are case insensitive).
	 * 
	 * @param transport
	 *            represents transport protocol to check.
	 * @return True if the specified transport protocol is valid, false
	 *         otherwise.
	 */
	private boolean isTransportProtocolValid(String transport) {
		if (transport == null) {
			return true;
		}

		if (transport.compareTo("") == 0) {
			return false;
		}

		// Case is ignored and the value is stored as written, so getTransportProtocol may return
		// "udp" in lower case.
		if ((transport.compareToIgnoreCase("UDP") != 0)
				&& (transport.compareToIgnoreCase("TCP") != 0)) {
			return false;
		}

		return true;
	}

	/**
	 * Method checks whether the specified SIP retransmission filter value is
	 * valid.
	 * 
	 * @param retransmissionFilter
	 *            represents SIP retransmission filter value to check.
	 * @return True if the specified SIP retransmission filter value is valid,
	 *         false otherwise.
	 */
	private boolean isSipRetransmissionFilterValid(String retransmissionFilter) {
		if (retransmissionFilter == null) {
			return true;
		}

		if (retransmissionFilter.compareTo("") == 0) {
			return false;
		}

		// Any case of ON or OFF passes. getRetransmissionFilter treats everything other than ON as
		// off.
		if ((retransmissionFilter.compareToIgnoreCase("ON") != 0)
				&& (retransmissionFilter.compareToIgnoreCase("OFF") != 0)) {
			return false;
		}

		return true;
	}

	/**
	 * Method checks whether the specified stack trace level value is valid.
	 * 
	 * @param traceLevel
	 *            represents stack trace level value to check.
	 * @return True if the specified stack trace level value is valid, false
	 *         otherwise.
	 */
	private boolean isStackTraceLevelValid(String traceLevel) {
		if (traceLevel == null) {
			return true;
		}

		if (traceLevel.compareTo("") == 0) {
			return false;
		}

		// This is an exact, case-sensitive match, so only "16" or "32" pass and variants such as
		// "016" fail.
		if ((traceLevel.compareTo("16") != 0)
				&& (traceLevel.compareTo("32") != 0)) {
			return false;
		}

		return true;
	}

	/**
	 * Method returns IP address for the SIP stack.
	 * 
	 * @return IP address for the SIP stack.
	 */
	public String getIpAddress() {
		return configurationProperties
				.getProperty(ADDRESS_PROPERTY);
	}

	/**
	 * Method returns name for the user agent.
	 * 
	 * @return name for the user agent.
	 */
	public String getName() {
		return configurationProperties.getProperty(NAME_PROPERTY);
	}

	/**
	 * Method returns port for the transport protocol.
	 * 
	 * @return port for the transport protocol.
	 */
	public int getTransportPort() {
		String stackPort = configurationProperties
				.getProperty(PORT_PROPERTY);

		if (stackPort == null) {
			return 5060;
		}

		// After a successful init this cannot throw, since init checked that the value parses
		// within 1025 to 65535.
		return Integer.parseInt(stackPort);
	}

	/**
	 * Method returns transport protocol.
	 * 
	 * @return transport protocol.
	 */
	public String getTransportProtocol() {
		String transportProtocol = configurationProperties
				.getProperty(TRANSPORT_PROPERTY);

		if (transportProtocol == null) {
			return "UDP";
		}

		return transportProtocol;
	}

	/**
	 * Method returns SIP retransmission filter value.
	 * 
	 * @return true if SIP retransmission filter is on, and false otherwise.
	 */
	public boolean getRetransmissionFilter() {
		String retransmissionFilter = configurationProperties
				.getProperty(RETRANSMISSION_FILTER_PROPERTY);

		if (retransmissionFilter == null) {
			return false;
		}

		if (retransmissionFilter.compareToIgnoreCase("ON") == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Method returns the path for the SIP server logging.
	 * 
	 * @return path to the file where SIP server will be logged.
	 */
	public String getServerLog() {
		// There is no default: this returns null when the key is absent, including before init.
		return configurationProperties.getProperty(SERVER_LOG_PROPERTY);
	}

	/**
	 * Method returns the path for the SIP logging.
	 * 
	 * @return path to the file where SIP logging will be logged.
	 */
	public String getDebugLog() {
		return configurationProperties.getProperty(DEBUG_LOG_PROPERTY);
	}

	/**
	 * Method returns stack trace level.
	 * 
	 * @return stack trace level.
	 */
	public String getTraceLevel() {
		String traceLevel = configurationProperties
				.getProperty(TRACE_LEVEL_PROPERTY);

		if (traceLevel == null) {
			return "16";
		}

		return traceLevel;
	}

	/**
	 * Method returns the properties instance filled with data from the
	 * configuration file.
	 * 
	 * @return filled properties instance.
	 */
	public Properties getConfigurationProperties() {
		// Returns the instance the getters read, so changes made through it affect their results.
		return configurationProperties;
	}

	// SIP STACK CONFIGURATION PROPERTIES' KEYS.
	/**
	 * Property for stack name.
	 */
	public final String NAME_PROPERTY = "javax.sip.STACK_NAME";
	/**
	 * Property for IP address.
	 */
	public final String ADDRESS_PROPERTY = "javax.sip.IP_ADDRESS";
	/**
	 * Property for transport protocol port number.
	 */
	public final String PORT_PROPERTY = "hr.fer.teletk.sipagent.PORT";
	/**
	 * Property for transport protocol.
	 */
	public final String TRANSPORT_PROPERTY = "hr.fer.teletk.sipagent.TRANSPORT";
	/**
	 * Retransmission filter.
	 */
	public final String RETRANSMISSION_FILTER_PROPERTY = "javax.sip.RETRANSMISSION_FILTER";
	/**
	 * Server log.
	 */
	public final String SERVER_LOG_PROPERTY = "gov.nist.javax.sip.SERVER_LOG";
	/**
	 * Debug log.
	 */
	public final String DEBUG_LOG_PROPERTY = "gov.nist.javax.sip.DEBUG_LOG";
	/**
	 * Property for stack trace level.
	 */
	public final String TRACE_LEVEL_PROPERTY = "gov.nist.javax.sip.TRACE_LEVEL";
}

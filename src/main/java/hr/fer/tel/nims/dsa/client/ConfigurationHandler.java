package hr.fer.tel.nims.dsa.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Reads a SIP agent configuration file, maps its short keys (NAME, IP_ADDRESS, PORT and so on)
 * onto stack property names, and validates them. Call init before any getter. Until then getters
 * see an empty Properties and return their defaults or null; getTransportPort, for example,
 * returns 5060.
 */
public class ConfigurationHandler {
	
	private String configurationFile;
	private Properties configurationProperties;
	
	/**
	 * These are ip address and Outbound proxy settings. The name of
	 * the property should not be changed!
	 */
	public final String NAME_PROPERTY = "javax.sip.STACK_NAME";
	public final String ADDRESS_PROPERTY = "javax.sip.IP_ADDRESS";
	public final String OUTBOUND_PROXY_PROPERTY = "javax.sip.OUTBOUND_PROXY";
	public final String PORT_PROPERTY = "hr.fer.teletk.sipagent.PORT";
	public final String TRANSPORT_PROPERTY = "hr.fer.teletk.sipagent.TRANSPORT";
	public final String RETRANSMISSION_FILTER_PROPERTY = "javax.sip.RETRANSMISSION_FILTER";
	public final String DOMAIN_PROPERTY = "hr.fer.teletk.DOMAIN";
	public final String SERVER_LOG_PROPERTY = "gov.nist.javax.sip.SERVER_LOG";
	public final String DEBUG_LOG_PROPERTY = "gov.nist.javax.sip.DEBUG_LOG";
	public final String TRACE_LEVEL_PROPERTY = "gov.nist.javax.sip.TRACE_LEVEL";
	/**
	 * This pair is not taken from the file. init always writes it after the mapped keys.
	 */
	private String TO_PROXY_ROUTER_PROPERTY = "javax.sip.ROUTER_PATH";
	/**
	 * Value of TO_PROXY_ROUTER_PROPERTY.
	 */
	private String TO_PROXY_ROUTER_PROPERTY_VALUE = "hr.fer.tel.nims.dsa.client.sipAgent.ToProxyRouter";

	/**
	 * Default constructor.
	 * 
	 * @param configurationFile  The name of the file which contains configuration 
	 * 							 of the SIP Agent
	 */
	public ConfigurationHandler(String configurationFile) {
		this.configurationFile = configurationFile;
		// This is the single instance that getConfigurationProperties returns, so it is created
		// once here and filled in place by init.
		configurationProperties = new Properties();
	}
	
	/**
	 * Parses the configuration file and sets inputs value using the configuration file
	 * and test it if the given parameters (IP address and name) are valid.
	 * 
	 * @throws IOException				  
	 * 					  If the configuration file does not exist
	 * @throws IllegalArgumentException 
	 * 					  If the givens parameters (IP address and name) are 
	 * 					  not valid
	 */
	public void init() throws IOException, IllegalArgumentException {
		// The file's own keys stay in this separate Properties. Only the mapped names below reach
		// configurationProperties.
		Properties confProperties = new Properties();
		try (FileInputStream in = new FileInputStream(configurationFile)) {
			confProperties.load(in);
		}
		
		// map the configuration file keys to the SIP stack property names. A missing TRANSPORT,
		// PORT, RETRANSMISSION or TRACE_LEVEL takes the getters' default. Properties rejects null
		// values, so the other keys are copied only when present: a missing NAME or IP_ADDRESS
		// then fails its test below.
		if (confProperties.getProperty("NAME") != null) {
			configurationProperties.setProperty(NAME_PROPERTY, confProperties.getProperty("NAME"));
		}
		if (confProperties.getProperty("IP_ADDRESS") != null) {
			configurationProperties.setProperty(ADDRESS_PROPERTY, confProperties.getProperty("IP_ADDRESS"));
		}
		configurationProperties.setProperty(TRANSPORT_PROPERTY, confProperties.getProperty("TRANSPORT", "UDP"));
		configurationProperties.setProperty(PORT_PROPERTY, confProperties.getProperty("PORT", "5060"));
		configurationProperties.setProperty(RETRANSMISSION_FILTER_PROPERTY, confProperties.getProperty("RETRANSMISSION", "OFF"));
		if (confProperties.getProperty("DEBUG_LOG") != null) {
			configurationProperties.setProperty(DEBUG_LOG_PROPERTY, confProperties.getProperty("DEBUG_LOG"));
		}
		if (confProperties.getProperty("SERVER_LOG") != null) {
			configurationProperties.setProperty(SERVER_LOG_PROPERTY, confProperties.getProperty("SERVER_LOG"));
		}
		configurationProperties.setProperty(TRACE_LEVEL_PROPERTY, confProperties.getProperty("TRACE_LEVEL", "16"));
		if (confProperties.getProperty("DOMAIN") != null) {
			configurationProperties.setProperty(DOMAIN_PROPERTY, confProperties.getProperty("DOMAIN"));
		}
		if (confProperties.getProperty("NEXT_HOP") != null) {
			configurationProperties.setProperty(OUTBOUND_PROXY_PROPERTY, confProperties.getProperty("NEXT_HOP"));
		}
		
		configurationProperties.setProperty(TO_PROXY_ROUTER_PROPERTY, TO_PROXY_ROUTER_PROPERTY_VALUE);
		
		// test the values
		if (!isIpAddressValid(configurationProperties.getProperty(ADDRESS_PROPERTY))) {
			throw new IllegalArgumentException("IP address value in the configuration " +
					"file is invalid!");
		}
		if (!isNameValid(configurationProperties.getProperty(NAME_PROPERTY))) {
			throw new IllegalArgumentException("The name for the user agent must be" +
					" specified in the configuration file!");
		}
		if (!isTransportPortValid(configurationProperties.getProperty(PORT_PROPERTY))) {
			throw new IllegalArgumentException("Transport protocol port number value in the configuration " +
					"file is invalid!");
		}
		if (!isTransportProtocolValid(configurationProperties.getProperty(TRANSPORT_PROPERTY))) {
			throw new IllegalArgumentException("Transport protocol value in the configuration " +
					"file is invalid!");
		}
		if (!isSipRetransmissionFilterValid(configurationProperties.getProperty(RETRANSMISSION_FILTER_PROPERTY))) {
			throw new IllegalArgumentException("SIP retransmission filter value in the " +
					"configuration file is invalid!");
		}
		if (!isStackTraceLevelValid(configurationProperties.getProperty(TRACE_LEVEL_PROPERTY))) {
			throw new IllegalArgumentException("Trace level value in the configuration " +
					"file is invalid!");
		}
	}

	/**
	 * Tests whether the ip address is valid for UDP transport.
	 * 
	 * @param ipAddress  IP address that is needed to be validated
	 * @return true			if the given IP address is valid
	 * @return false		if the given IP address is not valid
	 */
	private boolean isIpAddressValid(String ipAddress) {
		if (ipAddress == null) {
			return false;
		}
		if (ipAddress.compareTo("") == 0) {
			return false;
		}
		StringTokenizer addressTokenizer = new StringTokenizer(ipAddress, ".");
		String a = addressTokenizer.nextToken();
		String b,c,d;
		try {
			b = addressTokenizer.nextToken();
			c = addressTokenizer.nextToken();
			d = addressTokenizer.nextToken();
			// five or more parts are not an address either
			if (addressTokenizer.hasMoreTokens()) {
				return false;
			}
		} catch (NoSuchElementException nsee) {
			return false;
		}
		try {
			int aint = Integer.parseInt(a);
			int bint = Integer.parseInt(b);
			int cint = Integer.parseInt(c);
			int dint = Integer.parseInt(d);
			// Integer.parseInt accepts a leading minus sign, so negative parts get this far and
			// are rejected here.
			if (aint <= -1 || bint <= -1 || cint <= -1 || dint <= -1) {
				return false;	
			}
			if (aint > 255 || bint > 255 || cint > 255 || dint > 255) {
				return false;
			}
			if (aint == 0 || dint == 0) {
				return false;
			}
		} catch(NumberFormatException nfe) {
			return false;
		}
		return true;
	}
	
	/**
	 * Tests whether the name of this SIP Agent is valid for UDP transport. 
	 * That is, if it is not equal to null.
	 * 
	 * @param name	Name property given from the configuration file
	 * @return true			if the given name property is valid
	 * @return false		if the given name property is not valid
	 */
	private boolean isNameValid(String name) {
		if (name == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Tests whether the port for underlying transport protocol is valid for UDP transport. 
	 * That is, if it is a integer and if it is in the 1025 - 65535 range.
	 * 
	 * @param portString	port property given from the configuration file
	 * @return true			if the given port property is valid
	 * @return false		if the given port property is not valid
	 */
	private boolean isTransportPortValid(String portString) {
		// An absent port is valid, and getTransportPort then falls back to 5060. The range is
		// 1025..65535 inclusive, so 1024 fails and 65535 passes.
		if (portString == null) {
			return true;
		}
		
		int port;
		try {
			port = Integer.parseInt(portString);
		} catch (NumberFormatException nfe) {
			return false;
		}
		
		if (port > 65535 || port < 1025) {
			return false;
		}
		return true;
	}
	
	/**
	 * Tests whether the underlying transport protocol is valid for UDP transport. 
	 * That is, if it is UDP or TCP.
	 * 
	 * @param transport	Transport property given from the configuration file
	 * @return true			if the given transport property is valid
	 * @return false		if the given transport property is not valid
	 */
	private boolean isTransportProtocolValid(String transport) {
		if (transport == null) {
			return true; // set UDP
		}
		
		// An empty value is rejected but an absent one is not; getTransportProtocol supplies UDP
		// for absent. The match ignores case, so "udp" passes and is later returned unchanged.
		if (transport.compareTo("") == 0) {
			return false;
		}
		
		if (transport.compareToIgnoreCase("UDP") != 0 &&
				transport.compareToIgnoreCase("TCP") != 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Tests whether the  SIP retransmission filter is valid for UDP transport. 
	 * That is, if it is ON or OFF.
	 * 
	 * @param retransmissionFilter	SIP re-transmission filter property given from 
	 * 								the configuration file
	 * @return true			if the given retransmission filter property is valid
	 * @return false		if the given retransmission filter property is not valid
	 */
	private boolean isSipRetransmissionFilterValid(String retransmissionFilter) {
		// ON and OFF match in any case. An absent value is valid, and getRetransmissionFilter
		// treats it as off.
		if (retransmissionFilter == null) {
			return true;
		}
		
		if (retransmissionFilter.compareTo("") == 0) {
			return false;
		}
		
		if (retransmissionFilter.compareToIgnoreCase("ON") != 0 &&
				retransmissionFilter.compareToIgnoreCase("OFF") != 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Tests whether the  trace level for underlying transport protocol is valid for UDP transport. 
	 * That is, if it is 16 or 32.
	 * 
	 * @param traceLevel	trace level property given from the configuration file
	 * @return true			if the given trace level property is valid
	 * @return false		if the given trace level property is not valid
	 */
	private boolean isStackTraceLevelValid(String traceLevel) {
		// This is an exact, case-sensitive text match: "16" and "32" pass, while "016" or " 16"
		// fail. An absent value defaults to "16" in getTraceLevel.
		if (traceLevel == null) {
			return true;
		}
		
		if (traceLevel.compareTo("") == 0) {
			return false;
		}
		
		if (traceLevel.compareTo("16") != 0 &&
				traceLevel.compareTo("32") != 0) {	
			return false;
		}
		return true;
	}
	
	/**
	 * Gets the IP address of this User Agent from the configuration file.
	 * @return The IP address of the SIP Agent
	 */
	public String getIpAddress() {
		return configurationProperties.getProperty(ADDRESS_PROPERTY);
	}
	
	/**
	 * Gets the name of this User Agent from the configuration file.
	 * @return The name of this SIP Agent
	 */
	public String getName() {
		return configurationProperties.getProperty(NAME_PROPERTY);
	}
	
	/**
	 * Gets the port of underlying transport protocol from the configuration file.
	 * If null, then returns the default number (5060).
	 * 
	 * @return The port of SIP Agent's underlying transport protocol
	 */
	public int getTransportPort() {
		// After a successful init, PORT is either absent or a parseable 1025..65535 value.
		// parseInt here can then fail only if the value was changed through
		// getConfigurationProperties.
		String stackPort = configurationProperties.getProperty(PORT_PROPERTY);
		if (stackPort == null) {
			return 5060;
		}
		return Integer.parseInt(stackPort);
	}
	
	/**
	 * Gets the SIP Agent's underlying transport protocol type from the configuration file.
	 * If null, then returns UDP.
	 * 
	 * @return The transport protocol of SIP Agent
	 */
	public String getTransportProtocol() {
		String transportProtocol = configurationProperties.getProperty(TRANSPORT_PROPERTY);
		if (transportProtocol == null) {
			return "UDP";
		}
		// The value is returned as written in the file, so callers may get "udp" or "UDP". Compare
		// it ignoring case.
		return transportProtocol;
	}
	
	/**
	 * Gets the value of SIP's re-transmission filter from the configuration file.
	 * If null, then returns false.
	 * 
	 * @return The value of SIP's re-transmission filter.
	 */
	public boolean getRetransmissionFilter() {
		String retransmissionFilter = configurationProperties.getProperty(RETRANSMISSION_FILTER_PROPERTY);
		if (retransmissionFilter == null) {
			return false;
		}
		
		// ON in any case gives true. OFF and every other value give false.
		if (retransmissionFilter.compareToIgnoreCase("ON") == 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Gets the value of SIP's server logging from the configuration file.
	 * 
	 * @return The value of server logging file.
	 */
	public String getServerLog() {
		return configurationProperties.getProperty(SERVER_LOG_PROPERTY);
	}
	
	/**
	 * Gets the value of SIP's debug logging from the configuration file.
	 * 
	 * @return The value of debug logging file.
	 */
	public String getDebugLog() {
		return configurationProperties.getProperty(DEBUG_LOG_PROPERTY);
	}
	
	/**
	 * Gets the value of SIP's stack trace level from the configuration file.
	 * If null, then returns 16.
	 * 
	 * @return The value of SIP's stack trace level.
	 */
	public String getTraceLevel() {
		String traceLevel = configurationProperties.getProperty(TRACE_LEVEL_PROPERTY);
		if (traceLevel == null) {
			return "16";
		}
		return traceLevel;
	}
	
	/**
	 * Gets the value of all of the configuration properties
	 * from the configuration file.
	 * @return All configuration properties.
	 */
	public Properties getConfigurationProperties() {
		// Returns the live object, not a copy, so changes made through it are seen by every
		// getter.
		return configurationProperties;
	}
	
	/**
	 * Gets the Domain from the configuration file.
	 * @return The name of the Domain
	 */
	public String getDomain() {
		return configurationProperties.getProperty(DOMAIN_PROPERTY);
	}
}

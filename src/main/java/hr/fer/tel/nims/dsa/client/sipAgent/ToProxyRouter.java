/*
 * Routes every request to one fixed outbound proxy: the constructor parses the proxy string into a
 * HopImpl and rejects null or empty strings, and both hop lookups then return that hop whatever
 * the request.
 */
package hr.fer.tel.nims.dsa.client.sipAgent;

import java.util.LinkedList;
import java.util.ListIterator;

import javax.sip.InvalidArgumentException;
import javax.sip.SipStack;
import javax.sip.address.Hop;
import javax.sip.address.Router;
import javax.sip.message.Request;

public class ToProxyRouter implements Router {

	private Hop outboundProxy;

	private SipStack sipStack;

	public ToProxyRouter(

	SipStack sipStack, String outboundProxy) throws InvalidArgumentException {
		this.sipStack = sipStack;
		if (outboundProxy != null) {
			if (outboundProxy.length() > 0)
				this.outboundProxy = new HopImpl(outboundProxy);
			else
				throw new InvalidArgumentException(
						"Outbound proxy String mustn't be empty");
		} else
			throw new InvalidArgumentException(
					"Outbound Proxy String mustn't be null");

	}

	/**
	 * The constructor either sets outboundProxy or throws, so this always returns an iterator over
	 * a one-element list.
	 */
	public ListIterator getNextHops(Request request) {
		LinkedList<Hop> hops = null;

		if (outboundProxy != null) {
			hops = new LinkedList<Hop>();
				hops.add(outboundProxy);
		}

		return hops == null ? null : (ListIterator) hops.listIterator();
	}

	public Hop getNextHop(Request request) {
		return outboundProxy;
	}

	public Hop getOutboundProxy() {
		return outboundProxy;
	}

}

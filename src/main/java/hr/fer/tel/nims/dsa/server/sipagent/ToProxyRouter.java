/*
 * Routes every outgoing request to one fixed outbound proxy, parsed once from a string by HopImpl
 * when the router is built. Both next-hop methods ignore the request and return that same hop.
 */
package hr.fer.tel.nims.dsa.server.sipagent;

import java.util.LinkedList;
import java.util.ListIterator;

import javax.sip.InvalidArgumentException;
import javax.sip.SipStack;
import javax.sip.address.Hop;
import javax.sip.address.Router;
import javax.sip.message.Request;

/** Class ToProxyRouter returns proxy server as next destination. */
public class ToProxyRouter implements Router {

    private Hop outboundProxy;

    private SipStack sipStack;

    /** 
     * @param sipStack SIP stack this router belongs to
     * @param outboundProxyString proxy server destination. It's format is {host:port/transport}
     */
    public ToProxyRouter(SipStack sipStack, String outboundProxyString)
            throws InvalidArgumentException {
        this.sipStack = sipStack;
        // Null and empty strings are rejected here; any other format error surfaces as the
        // InvalidArgumentException from HopImpl, e.g. for a port below 1024.
        if (outboundProxyString == null) {
            throw new InvalidArgumentException("Outbound Proxy String mustn't be null");
        }
        else {
            if (outboundProxyString.length() > 0) {
                this.outboundProxy = new HopImpl(outboundProxyString);
            }
            else {
                throw new InvalidArgumentException("Outbound proxy String mustn't be empty");
            }
        }
    }

    /**
     * Returns an iterator over a one-element list holding the proxy, which a constructed router
     * always has set.
     */
    public ListIterator getNextHops(Request request) {
        LinkedList result = null;
        if (outboundProxy != null) {
            result = new LinkedList();
            result.add(outboundProxy);
        }
        return result == null ? null : result.listIterator();
    }

    public Hop getNextHop(Request request) {
        return outboundProxy;
    }

    public Hop getOutboundProxy() {
        return outboundProxy;
    }
}

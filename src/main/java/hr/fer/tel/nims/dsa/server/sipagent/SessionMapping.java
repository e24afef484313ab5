package hr.fer.tel.nims.dsa.server.sipagent;

import java.util.Hashtable;
import java.util.Map;

/** Class SessionMapping maps data required for one call/session for SIP client. */
public class SessionMapping {

    private Map sessionData;

    private Map keyMapping;

    public SessionMapping() {
        this.sessionData = new Hashtable();
        this.keyMapping = new Hashtable();
    }

    // addSessionData stores given SessionData in Map using its Call ID as the
    // key.
    // Call ID associated with its SessionData is stored as keyMapping into
    // other Map
    // using the ip adres of the remote host as a key.
    public void addSessionData(SessionData sd) {
        // Only one call ID is kept per remote host. A second session for the same host replaces
        // the host's entry, while both sessions stay stored under their call IDs.
        String callID = sd.getCallId();
        sessionData.put(callID, sd);
        String remoteAdress = sd.getRemoteHost();
        keyMapping.put(remoteAdress, callID);
    }

    public boolean containsSessionData(String callID) {
        boolean contains = false;
        if (sessionData.containsKey(callID)) {
            contains = true;
        }
        return contains;
    }

    public SessionData getSessionData(String callID) {
        return (SessionData) sessionData.get(callID);
    }

    /**
     * Returns null when no session is known for that host.
     */
    public String getKey(String remoteAdress) {
        return (String) keyMapping.get(remoteAdress);
    }

    // removeSessionData removes all data associated with sessionData with given
    // callID from mapping.
    public void removeSessionData(String callID) {
        SessionData sd = getSessionData(callID);
        if (sd == null) {
            System.out.println("\nRemoval of session data with the ID: " + callID + "\nfrom the mapping is unsuccessful!"
                        + "\nSession data does not exist or has already been erased!");
            return;
        }
        String remoteAdress = sd.getRemoteHost();
        // The host's entry is removed only while it points to this call, not to a newer call
        // from the same host.
        keyMapping.remove(remoteAdress, callID);
        sessionData.remove(callID);
        sd = null;
    }

    public void clearAll() {
        keyMapping.clear();
        sessionData.clear();
    }

    public boolean isEmpty() {
        return sessionData.isEmpty();
    }
}

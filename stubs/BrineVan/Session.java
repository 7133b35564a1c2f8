/*
 * Stand-in for the session object of the QQ sign-in SDK (outside code), BrineVanLib.session,
 * which BrineVan.brinevanFrame.getSID reads. Written from that caller only.
 */
package BrineVan;

public class Session {
    private final String sessionId;

    Session(String sessionId) {
        this.sessionId = sessionId;
    }

    /** Never null; the BrineVanLib stand-in derives it from the uin ("sid" + uin). */
    public String getSessionId() {
        return sessionId;
    }
}

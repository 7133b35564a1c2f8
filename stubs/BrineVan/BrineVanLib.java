/*
 * Stand-in for BrineVanLib, the QQ sign-in and billing SDK that BrineVan.brinevanFrame calls.
 * The SDK itself is outside code and not part of this project; this class is written from its
 * callers only, so the MIDlet compiles and runs without it.
 *
 * Login signs in as the MIDlet's "uin" app property (default "123456", as the old
 * getQQId$0ld), sets payment and session, marks the game recoverable and hands over to
 * brinevanFrame.startQQGame(). Payment never charges anything (see Payment).
 */
package BrineVan;

import javax.microedition.midlet.MIDlet;

public class BrineVanLib {
    /** Set by brinevanFrame after the first start; false at class load. */
    public static boolean bSuspend = false;
    /** True once signed in, so that a resume re-enters the game. */
    public static boolean bCanRecover = false;
    /** Null until Login has run. */
    public static Payment payment = null;
    /** Null until Login has run. */
    public static Session session = null;

    private static MIDlet app = null;

    public static void setAppInstance(MIDlet midlet) {
        app = midlet;
    }

    /**
     * Signs in at once (no dialog). Both arguments are ignored; brinevanFrame passes null.
     */
    public static void Login(String user, String password) {
        String uin = app != null ? app.getAppProperty("uin") : null;
        if (uin == null) {
            uin = "123456";
        }
        QQAccount.setUserId(uin);
        session = new Session("sid" + uin);
        payment = new Payment(app);
        bCanRecover = true;
        System.out.println("BrineVanLib stand-in: signed in as uin " + uin);
        brinevanFrame.startQQGame();
    }
}

/*
 * Stand-in for QQAccount, the account part of the QQ sign-in SDK (outside code) that
 * BrineVan.brinevanFrame.getQQId calls. Written from that caller only: getUserId returns the uin
 * that the BrineVanLib stand-in signed in with.
 */
package BrineVan;

public class QQAccount {
    private static String userId = null;

    static void setUserId(String uin) {
        userId = uin;
    }

    /** The signed-in QQ number (uin); null before BrineVanLib.Login. */
    public static String getUserId() {
        return userId;
    }
}

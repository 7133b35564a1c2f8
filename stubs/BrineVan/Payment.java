/*
 * Stand-in for the payment object of the QQ billing SDK (outside code), BrineVanLib.payment,
 * which BrineVan.brinevanFrame.buyQQGood calls. Written from that caller only.
 *
 * It never charges and never reports a success: buy shows an Alert "未支付" (unpaid) and then
 * returns the display to the Displayable it was given.
 */
package BrineVan;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Payment {
    private final MIDlet app;

    Payment(MIDlet app) {
        this.app = app;
    }

    public void buy(Displayable back, String linkId, int goodId, int count) {
        System.out.println("BrineVanLib stand-in: unpaid, nothing charged (linkId " + linkId
                + ", goodId " + goodId + ", count " + count + ")");
        Alert alert = new Alert("Q币支付", "未支付", null, AlertType.INFO);
        alert.setTimeout(3000);
        Display.getDisplay(app).setCurrent(alert, back);
    }
}

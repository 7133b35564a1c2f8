package com.si.mng.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

import com.si.mng.framework.ui.AccountForm;

import support.Emulator;
import support.Platform;
import support.StandIn;
import support.Ui;

/**
 * P7 recharge from the login menu (item 3): by SMS, then by Q coin without a quantity, then by Q coin, which stops the
 * network first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RechargeTest {

	@BeforeClass
	public static void startToLoginMenu() throws Exception {
		Platform.startToLoginMenu(StandIn.jad(StandIn.start("1.0", 2)));
	}

	/** Login menu item 3, the way of paying chosen: the next form. */
	private static Form chooseWay(int way) throws Exception {
		for (int k = 0; k < 3; k++) {
			Emulator.key(Key.Codes.down);
		}
		Emulator.key(Key.Codes.fire);
		Form ways = Ui.awaitForm(AccountForm.class);
		Ui.choose(ways, 0, way);
		Emulator.command(ways, "确认");
		Ui.await("the way's form", () -> Emulator.current() != ways && Emulator.current() instanceof AccountForm);
		return (Form) Emulator.current();
	}

	@Test
	public void a_smsReachesTheDevice() throws Exception {
		Form packs = chooseWay(0);
		assertEquals("短信支付", packs.getTitle());
		Ui.choose(packs, 0, 1); // the second pack, the second number
		Emulator.command(packs, "确认");
		Ui.await("result form", () -> Emulator.current() != packs);
		Form result = (Form) Emulator.current();
		assertEquals("充值结果", result.getTitle());
		assertTrue(Ui.text(result).startsWith("充值短信发送成功"));
		assertEquals("sms://106000002: YOUR_SMS_COMMAND#10001", Connection.SENT.get(0));
		Emulator.command(result, "确认");
		Platform.awaitScreen(1);
	}

	@Test
	public void ab_qCoinWithoutAQuantityBuysNothingAndKeepsTheNetwork() throws Exception {
		Form amount = chooseWay(1);
		Emulator.command(amount, "确认"); // the quantity left empty
		Platform.awaitScreen(1);
		assertTrue("the network still runs", MNGMIDlet.startNet);
		for (int k = 0; k < 3; k++) {
			Emulator.key(Key.Codes.up); // from item 3 back to item 0
		}
	}

	@Test
	public void b_qCoinPaymentAnswersUnpaid() throws Exception {
		Form amount = chooseWay(1);
		assertEquals("Q币支付", amount.getTitle());
		Ui.type(amount, 1, "2");
		Emulator.command(amount, "确认");
		Alert alert = Ui.awaitForm(Alert.class);
		assertEquals("未支付", alert.getString());
		Emulator.command(alert, "OK");
		Platform.awaitScreen(14); // the network was stopped for the payment
		assertEquals("网络断连，请退出程序再试。", Platform.message());
	}
}

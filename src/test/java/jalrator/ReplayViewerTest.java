package jalrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import support.Emulator;

/** The replay viewer, jalrator.RedWarMIDlet, on the record store "RedWar2.51". */
public class ReplayViewerTest {

	/** R1: with no saved battle, the alert "无数据记录", then the MIDlet ends. */
	@Test
	public void noSavedBattleAlertsAndEnds() throws Exception {
		Thread starter = Emulator.startInBackground("jalrator.RedWarMIDlet", "jad/redwar.jad");
		assertTrue(Emulator.waitFor(3000, new Callable<Boolean>() {
			public Boolean call() {
				return Emulator.current() instanceof Alert;
			}
		}));
		assertEquals("无数据记录", ((Alert) Emulator.current()).getString());
		starter.join(5000);
		assertNull("the MIDlet has ended", Emulator.current());
	}
}

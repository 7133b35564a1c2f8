package support;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Assert;

/** Small helpers for tests that drive the platform: waiting for a screen, filling forms, private state. */
public final class Ui {

	private Ui() {
	}

	/** Waits up to 5 s for the condition, else fails with the message. */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		Assert.assertTrue(what, Emulator.waitFor(5000, condition));
	}

	/** Waits up to 5 s until the current displayable is a form of the given class, and returns it. */
	public static <T extends Displayable> T awaitForm(final Class<T> type) throws Exception {
		await("a " + type.getSimpleName() + " is shown", new Callable<Boolean>() {
			public Boolean call() {
				return type.isInstance(Emulator.current());
			}
		});
		return type.cast(Emulator.current());
	}

	/** Types the text into the form's item at the index (a TextField). */
	public static void type(Form form, int item, String text) {
		((TextField) form.get(item)).setString(text);
	}

	/** Selects the entry of the form's item at the index (a ChoiceGroup). */
	public static void choose(Form form, int item, int entry) {
		((ChoiceGroup) form.get(item)).setSelectedIndex(entry, true);
	}

	/** The text of every StringItem on the form, joined. */
	public static String text(Form form) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof StringItem) {
				b.append(((StringItem) form.get(i)).getText());
			}
		}
		return b.toString();
	}

	/** A field of the object, private or not, looked up in its class and superclasses. */
	public static Object field(Object o, String name) throws Exception {
		return find(o, name).get(o);
	}

	/** Sets a field of the object, private or not. */
	public static void set(Object o, String name, Object value) throws Exception {
		find(o, name).set(o, value);
	}

	private static Field find(Object o, String name) throws NoSuchFieldException {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}

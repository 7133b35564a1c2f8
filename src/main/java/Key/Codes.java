package Key;

/**
 * Raw key codes of the handset, as Canvas.keyPressed/keyReleased report them.
 * The values are those of MicroEmulator's default device: arrows -1..-4, fire -5,
 * soft keys -6 (left) and -7 (right), digits 48..57, '*' 42, '#' 35.
 * confirm is the left soft key and back the right one.
 */
public class Codes {
	public static int up = -1;
	public static int down = -2;
	public static int left = -3;
	public static int right = -4;
	public static int fire = -5;
	public static int leftSoft = -6;
	public static int rightSoft = -7;
	public static int confirm = leftSoft;
	public static int back = rightSoft;
	public static int NUM0 = 48;
	public static int NUM1 = 49;
	public static int NUM2 = 50;
	public static int NUM3 = 51;
	public static int NUM4 = 52;
	public static int NUM5 = 53;
	public static int NUM6 = 54;
	public static int NUM7 = 55;
	public static int NUM8 = 56;
	public static int NUM9 = 57;
	public static int STAR = 42;
	public static int POUND = 35;
}

package support;

import com.si.mng.framework.GameLogic;

/** A GameLogicClass for platform tests: it only counts what the platform asks of the game. */
public class RecordingGameLogic extends GameLogic {

	public static volatile int starts;
	public static volatile int exits;

	public void init() {
	}

	public void startGameLogic() {
		starts++;
	}

	public void pauseGameLogic() {
	}

	public void exitGameLogic() {
		exits++;
	}
}

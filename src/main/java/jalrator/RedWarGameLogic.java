/*
 * Game logic for the networked game. init takes the communicator and the room and table numbers,
 * startGameLogic builds and shows the canvas, and exitGameLogic stops it. Static helpers send the
 * connect, exit and give-up messages through the shared comm. Each helper is guarded by a flag so
 * its message goes out at most once per game, and startGameLogic clears the flags. isConnected
 * polls for the reply to the connect request.
 */
package jalrator;

import com.si.mng.communication.mobile.CommunicatorHolder;
import com.si.mng.communication.mobile.MobilePacket;
import com.si.mng.framework.GameLogic;
import com.si.mng.gamelogic.Communicator;

public class RedWarGameLogic extends GameLogic {

  private RedWarCanvas gameScreen;
 
  public static Communicator comm;
  
  /**
   * Each guard is set only when comm was non-null, so a call made before comm exists can be
   * retried later.
   */
  private static boolean connectSent = false;
  private static boolean exitSent = false;
  private static boolean giveUpSent = false;
  
  public static int roomNum;
  public static int tableNum;

  /*
   * 功能：发送"退出游戏"消息（只发送一次）
   * 参数：无
   * 返回：无
   */
  public static void directExitGame() {

    if (!exitSent && comm != null) {
      comm.sendExitSeat();
      exitSent = true;
    }
  }
  
  /*
   * 功能：发送"牌桌建立"消息
   * 参数：无
   * 返回：无
   */
  public static void doConnected() {
    if (!connectSent) {
      if (comm != null) {
        comm.resetConnection();
        connectSent = true;
      }
    }
  }
  
  /*
   * 功能：游戏逻辑结束
   * 参数：无
   * 返回：无
   */
  public void exitGameLogic() {
	    if (BattleState.debugEnabled)
	      System.out.println("exitGameLogic");

	    // Dropping the reference lets the stopped canvas be collected by the gc call that follows.
	    if (gameScreen != null) {
	      gameScreen.stopRunning();
	      gameScreen = null;
	    }
	    System.gc();
	  }
  
  /*
   * 功能：发送"放弃"消息
   * 参数：无
   * 返回：无
   */
  public static void giveUpConnected() {
    if (!giveUpSent) {
      if (comm != null) {
        comm.handleNetBroken();
        giveUpSent = true;
      }
    }
  }
  
  //游戏初始化函数
  public void init() {
    System.gc();
    comm = CommunicatorHolder.getCommunicator();
    roomNum = (int) getRoomNo();
    // The table number is stored one-based, so framework table 0 becomes 1.
    tableNum = (int) getTableNo() + 1;
  }
  
  /*
   * 功能：检测是否允许开牌桌标志
   * 参数：无
   * 返回 1, 表示允许开桌，0，表示仍在等待
   *      -1, 表示被拒绝或没有通信对象
   */
  public static int isConnected() {
    // Reads one packet per call. Type 12 means accepted and re-arms connectSent so a connect can
    // be sent again. Type 13 means refused. Any other packet, or none, counts as still waiting.
    if (comm != null) {
      MobilePacket p = comm.receivePacket();
      if (p != null && p.getType() == 12) {
        connectSent = false;
        return 1;
      }
      if (p != null && p.getType() == 13)
        return -1;
      return 0;
    }
    return -1;
  }
  
  public void pauseGameLogic() {
  }
  
  //向服务器发送客户端异常信息
  public static void sendError(String errorInfo) {
    if (comm != null) {
      MobilePacket packet;
      packet = comm.newPacket();
      packet.putString("消息类型", "客户端异常");
      packet.putString("异常描述", errorInfo);
      packet.send();
    }
  }

  //启动游戏逻辑函数
  public void startGameLogic() {
    if (BattleState.debugEnabled)
      System.out.println("startGameLogic");

    // Game state is initialised before the canvas that draws it is built. The sent flags are
    // reset so each message can be sent again in this game.
    BattleState.initGame();
    gameScreen = new RedWarCanvas(this);
    gameScreen.initPrepareScreen();
    exitSent = false;
    connectSent = false;
    giveUpSent = false;
    switchToDisplayable(gameScreen);
  }




}

/*
 * The application entry point. startApp builds the canvas and loads the saved record. With a
 * record it starts single-player. Without one it shows an alert over the canvas with a five-second
 * timeout, waits 2.5 seconds and ends the application.
 */
package jalrator;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RedWarMIDlet extends MIDlet {
  
  private RedWarCanvas gameScreen;

  private Image icon;
  
  public RedWarMIDlet() {
  }

  //销毁应用程序函数
  protected void destroyApp(boolean flag) throws
      javax.microedition.midlet.MIDletStateChangeException {
	// Stops the canvas and drops it. exit and the no-record path both come through here before
	// notifyDestroyed.
	if (gameScreen != null) {
      gameScreen.stopRunning();
      gameScreen = null;
    }
  }

  //退出应用程序函数
  public void exit() {
    try {
      destroyApp(true);
      notifyDestroyed();
    }
    catch (MIDletStateChangeException ex) {
    }
  }

  //暂停应用程序函数
  protected void pauseApp() {
  }

  //设定显示提示框
  public void setAlert(Alert alert) {
    Display.getDisplay(this).setCurrent(alert);
  }

  //启动应用程序函数，主程序就是从这里开始的
  protected void startApp() throws
      javax.microedition.midlet.MIDletStateChangeException {
    gameScreen = new RedWarCanvas(this);
    // 有数据记录
    if (gameScreen.loadRecordStore()) {
      gameScreen.initSinglePlayer();
    }
    else {
      // 无数据记录
      if (BattleState.debugEnabled)
        System.out.println(" 无数据记录");

      // 显示出错
      try {
        // If the icon fails to load, the alert is built with whatever icon holds, which is null on
        // the first start.
        icon = Image.createImage("/image/icon15.png");
      }
      catch (IOException e) {
        if (BattleState.debugEnabled)
          System.out.println(" img load error");
      }
      Alert al = new Alert(null, "无数据记录", icon, AlertType.INFO);
      al.setTimeout(5000);
      Display.getDisplay(this).setCurrent(al, gameScreen);
      try {
        // This blocks startApp for 2.5 seconds, half the alert's timeout, so the application
        // closes before the alert times out.
        Thread.sleep(2500);
      }
      catch (InterruptedException ex) {
      }
      destroyApp(true);
      notifyDestroyed();
    }

  }

  //切换屏幕画面的显示
  public void switchToDisplayable(Displayable screen) {
    Display.getDisplay(this).setCurrent(screen);
  }
  
}

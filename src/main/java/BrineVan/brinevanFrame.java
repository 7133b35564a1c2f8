package BrineVan;

import com.si.mng.framework.MNGMIDlet;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * 这个类起到对qq登录验证的封装功能，用来隔离游戏与qq登录验证的接口
 */
public class brinevanFrame {
    public static BrineVanLib brineVanLib = null;
    public static MIDlet appStance = null;

    /**
     * 软件开始，初始化qq验证功能
     */
    public static void initData(MIDlet app)
    {
        System.out.println("bSuspend:"+BrineVanLib.bSuspend);
        if (!BrineVanLib.bSuspend) { // 开始进入应用(startapp,非resumeapp)
             appStance = app;
             BrineVanLib.setAppInstance(app);
             BrineVanLib.Login(null, null);
        }
        else{ // 中途挂起后恢复（resumeapp）
            // Resume only restarts the game when BrineVanLib has marked it recoverable. Otherwise
            // nothing is called.
            if (BrineVanLib.bCanRecover) {
                 startQQGame();
            }
        }
        BrineVanLib.bSuspend = true; // 设置挂起标志位
    }

    /**
     * 弹出登录界面，当前为空实现
     */
    public static void startBrineVanLogin() 
    {
    }
    /**
     * 获取QQ登录的ID
     */
    public static String getQQId()
    {
        // Until BrineVanLib.payment exists, the id is null and QQAccount is not consulted.
        if (BrineVanLib.payment == null) {
           return null;
        }
        else {
           return QQAccount.getUserId();
        }
    }
    /**
     * 启动qq游戏主体界面
     */
    public static void startQQGame() {
    	((com.si.mng.framework.MNGMIDlet)appStance).startApp$0ld();
    }
    
    public static void startQQGame$0ld() {
    }

    /**
     * 启动qq游戏的购买对象动作
     */
    public static void buyQQGood(Displayable canvas,String drmtext,int dwAlertMsgLen,int hour) {
    	BrineVanLib.payment.buy(canvas, drmtext, dwAlertMsgLen, hour);

    }
    public static String getSID() {
        // Null until a session has been created.
        if (BrineVanLib.session != null) {
             return BrineVanLib.session.getSessionId();
        }
        return null;
    }
}

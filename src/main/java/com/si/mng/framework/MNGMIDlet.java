/*
 * Acts as the MIDlet entry point and as a static callback hub: server replies arrive as static
 * methods that update the shared PlatformCanvas in pCanvas and make it the current screen. State
 * is shared through static fields: instance, set by the constructor, myPassport, pCanvas,
 * connectionManager and gameLogic. initGameLogic opens the socket, fetches the communicators,
 * loads the GameLogic class named by an app property, and then sends the version keys, whose reply
 * lands in onVersionReply. startGameLogic discards the canvas and hands control to the game logic,
 * and switchBack and switchBackOk rebuild the canvas on the way back.
 */
package com.si.mng.framework;

import BrineVan.brinevanFrame;

import com.si.mng.communication.mobile.MobileSocketClient;
import com.si.mng.communication.mobile.MobileCommunicator;
import com.si.mng.communication.mobile.CommunicatorHolder;
import com.si.mng.framework.ui.PlatformCanvas;
import com.si.mng.framework.ui.RechargeResultForm;
import com.si.mng.frontend.UserInfo;
import com.si.mng.gamelogic.Communicator;
import com.si.mng.lobby.MNGNews;
import com.si.mng.systemservices.rcforgmae.MNGPassport;

import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MNGMIDlet extends MIDlet {

	/**
	 * Read by login_OK: the profile is stored after a login only while this is true.
	 */
	public static boolean toSave = false;
	/**
	 * Makes the property reading in startApp$0ld run once, even if the MIDlet is started again
	 * after a pause.
	 */
	private boolean initialized = true;
	private static Communicator communicator;
	private static GameLogic gameLogic;
	/**
	 * Set in the constructor, so every static method that reaches Display or app properties needs
	 * the MIDlet to have been constructed first.
	 */
	private static MNGMIDlet instance;
	private static MNGPassport myPassport;
	/**
	 * Both charging flags hold these defaults only until onVersionReply overwrites them from the
	 * server reply.
	 */
	public static boolean open_QQCoin_Charging = true;
	public static boolean open_SMS_Charging = false;

	public static long gameID;
	private static MobileCommunicator gameSubscriber;
	public static PlatformCanvas pCanvas;

	/**
	 * Set to true by startGameLogic and back to false by switchBack.
	 */
	public static boolean joinGame = false;
	/**
	 * Set by startApp$0ld when the SeatNum property is present; it changes how switchBack and
	 * switchBackOk leave the game.
	 */
	public static boolean includeRoom = false;
	public static int MaxSeatNum;
	public static long PromotionChannelID = 1L;


	public static void MNGError(int errorCode) {
		System.out.println("MNGError: "+errorCode);
	}

	public static void getNews(MNGNews[] news) {
		System.out.println("news: " + news.length);
		if (pCanvas != null) {
			pCanvas.showNews(news);
			Display.getDisplay(instance).setCurrent(pCanvas);
		}
	}
	public static void getFriends(MNGPassport[] friends) {
		System.out.println("get friends!!!!!");

		if (pCanvas != null) {
			// When refreshing is set, the list is only stored and the screen is not
			// switched. The flag is cleared after every reply, so it silences just the next one.
			if (!pCanvas.refreshing) {
				pCanvas.showFriends(friends);
				Display.getDisplay(instance).setCurrent(pCanvas);
			}
			else
				pCanvas.friends = friends;

			pCanvas.refreshing = false;
		}
	}

	public static void addFriendOK() {
		System.out.println("add ok!!");
		if (pCanvas != null) {
			pCanvas.showInfo(41 , " 好友加入成功。");

		}
	}
	public static void addFriendFail() {
		pCanvas.showError(7,"增加好友失败。");
		System.out.println("add fail!!!");
	}

	public static void deleteFriendOK() {
		System.out.println("delete ok!!");
		if (pCanvas != null) {
			pCanvas.showInfo(42 , " 已将该好友删除。");
		}
	}

	public static void deleteFriendFail() {
		pCanvas.showError(8,"删除好友失败。");
		System.out.println("delete fail!!!");
	}
	public static void onServerInform(String inform) {

	    System.out.println("get server inform: "+inform);
	    pCanvas.showError(18, inform);
	}

	public static void SearchPassportOK(MNGPassport passport) {
		pCanvas.showInputBox("找回密码", 21);
		System.out.println("SearchPassportOK: "+passport);
	}

	public static void SearchPassportFail(int cause) {

		pCanvas.showError(5,"您使用的通行证不存在，请注册一个通行证。");
		System.out.println("SearchPassportFail: " + cause);
	}

	public static void login_fail(int cause) {
		// Causes without a branch here, and cause 4, produce no message at all.
		if (cause == 6) {
			pCanvas.showError(5,"您使用的通行证不存在，请注册一个通行证。");
		} else {
			if (cause == 4) {
				return;
			}
			if (cause == 7) {
				pCanvas.showError(3,"密码输入错误。");
			}
			else if (cause == 8) {
				// After subscribing, subscribeGameOK logs in again with the same account id and
				// password.
				gameSubscriber.subscribeGame(myPassport.accountId,gameID);
				System.out.println("PassportNotSubscibeGame");
			}
			else if (cause == 12){
				pCanvas.showError(15,"通行证已经登录，过2分钟再试。");
				System.out.println("PassportAlreadyLogin");
			}
			else if (cause == 20) {
				pCanvas.showError(20,
				  "平台帐号没有与该QQ号绑定，请使用正确的平台帐号进行登录,或者重新验证QQ号码。");
			}
		}
	}

	public static void login_OK() {
		System.out.println("login ok");

		// The account id is turned into a string and used as the stored profile's key.
		if (pCanvas.passportStore != null && toSave)
			pCanvas.passportStore.saveProfile(myPassport.accountId+"", myPassport.password);

		if (pCanvas != null) {
			pCanvas.showMainMenu();
			Display.getDisplay(instance).setCurrent(pCanvas);
		}
	}

	public static void register_fail_namerepeated(int cause,String nickname) {
		// The suggested nickname from the server is appended to the message.
		pCanvas.showError(1,
				  "昵称已被注册，您可以使用相近的昵称:"+nickname);

	}

	public static void register_fail(int cause) {
		System.out.println("register_OK");
		if (cause == 3) {
			 pCanvas.showError(1,"您不能使用该昵称注册。");
			}
			else if (cause == 21){
				 pCanvas.showError(21,"该QQ号已经注册了一个游戏账号，不能重复注册，请选择另一QQ号注册！");

			}

	}
public static void register_OK() {
	System.out.println("register_OK");


	// Unlike login_OK, this saves the profile without checking toSave.
	if (pCanvas.passportStore != null)
		pCanvas.passportStore.saveProfile(myPassport.accountId+"", myPassport.password);


		if (pCanvas != null) {
			pCanvas.showInputBox("你的注册信息:", 8);
		}

	}

	public static void login_fail_not_subscribe_game(long passportId) {
		// Stores the server-supplied id so that the login retried in subscribeGameOK uses it.
		myPassport.accountId = passportId;
		gameSubscriber.subscribeGame(passportId,gameID);
	}

	public static void subscribeGameOK() {
		gameSubscriber.loginById(myPassport.accountId,myPassport.password,gameID,uin);
	}

	public static void subscribeGameFail() {
		pCanvas.showError(14,"修改通行证资料失败。");
		System.out.println("subscribeGameFail");
	}

	public static void getGameArea(Vector tableAreaStatus) {
		// Every element must be a UserInfo, or the cast throws ClassCastException; an empty Vector
		// yields an empty server list.
		UserInfo[] infos = new UserInfo[tableAreaStatus.size()];
		for (int i=0;i<tableAreaStatus.size();i++) {
			infos[i] = (UserInfo)tableAreaStatus.elementAt(i);
		}

		pCanvas.setServers(infos);
		pCanvas.showServerList();
	}

	public static void onIlligalException(String inform) {
				// When the canvas was dropped by startGameLogic, a new one is created and started
				// so the error still reaches the screen; onBroadCastException and onNetBroken do
				// the same.
				if (pCanvas != null)
					pCanvas.showError(104,inform);
				else {
					pCanvas = new PlatformCanvas(instance, false);
					pCanvas.start();
					pCanvas.showError(104,inform);
					Display.getDisplay(instance).setCurrent(pCanvas);
				}

	}

	public static void onBroadCastException(String inform) {

		if(pCanvas!=null){
		pCanvas.showError(103,inform);

	}else{
		pCanvas = new PlatformCanvas(instance, false);
		pCanvas.start();
		pCanvas.showError(103, inform);
		Display.getDisplay(instance).setCurrent(pCanvas);
		}

	}

	/**
	 * These three handlers assume a canvas already exists.
	 */
	public static void onRetryException(String inform) {
		pCanvas.showError(102,inform);
	}

	public static void onLogicException(String inform) {
		pCanvas.showError(100,inform);
	}

	public static void onAcknowledgedException(String inform) {
		pCanvas.showError(101,inform);
	}

	public static void onNetBroken() {
		if (pCanvas != null)
			pCanvas.showError(62,"网络断连，请退出程序再试。");
		else {
			pCanvas = new PlatformCanvas(instance, false);
			pCanvas.start();
			pCanvas.showError(62,"网络断连，请退出程序再试。");
			Display.getDisplay(instance).setCurrent(pCanvas);
		}

	}

	/**
	 * Order matters: the game logic exits first, then a canvas is rebuilt with its room loaded,
	 * the table is left, and a loading screen is shown until switchBackOk arrives.
	 */
	public static void switchBack() {
		joinGame = false;
		System.out.println("run exitGameLogic!!");

		if (gameLogic != null)
			gameLogic.exitGameLogic();

		System.out.println("new Plat!!");
		if (pCanvas == null) {
			pCanvas = new PlatformCanvas(instance, false);
			pCanvas.loadRoom();
			pCanvas.start();
		}
		if (includeRoom && pCanvas.roomChannel != null)
			pCanvas.roomChannel.requestExitTable();
		pCanvas.showLoading("正在退出游戏");
		Display.getDisplay(instance).setCurrent(pCanvas);
	}

	public static void switchBackOk() {
		System.out.println("exit game success");
		if (pCanvas == null) {
			pCanvas = new PlatformCanvas(instance, false);
			pCanvas.start();
			pCanvas.loadRoom();
		}
		// With rooms enabled the canvas is left as it is, and the main menu is shown only in the
		// roomless setup.
		if (!includeRoom)
			pCanvas.showMainMenu();

	}

	public static void chat_by_id(long srcID, String message) {

	}

	public static void chat_by_nickname(String nickName ,String message) {
		System.out.println("get a new message from "+nickName);
		System.out.println("content is "+message);
		if (pCanvas != null) {
			// messages holds alternating entries, a nickname followed by its text, so readers must
			// take them in pairs.
			pCanvas.messages.addElement(nickName);
			pCanvas.messages.addElement(message);
		}
	}

	public static void onVersionReply(String reasonCode) {
			// The reply is either "false" or "version#sms$coin"; for example "1.2#0$1" yields
			// version "1.2", SMS charging off and coin charging on. A reply without '#' makes
			// substring throw StringIndexOutOfBoundsException.
			if (reasonCode.equals("false")) {
				pCanvas.showError(28, "QQ号验证失效,请退出程序重新进行QQ验证。");
				return;
			}

			String version = reasonCode.substring(0,reasonCode.indexOf("#"));
			// The version must match clientVersion exactly; otherwise the splash screen is never
			// shown.
			if (!clientVersion.equals(version)) {
				pCanvas.showError(17,PlatformCanvas.VERSION_EXPIRED);
				return;
			}

			String open_SMS_Charging_tmp = reasonCode.substring(reasonCode.indexOf("#")+1,reasonCode.indexOf("$"));
			// Any value other than "0" turns the option on.
			if(open_SMS_Charging_tmp.equals("0"))
				open_SMS_Charging=false;
			else
				open_SMS_Charging=true;


			String open_QQCoin_Charging_tmp = reasonCode.substring(reasonCode.indexOf("$")+1);
			if(open_QQCoin_Charging_tmp.equals("0"))
				open_QQCoin_Charging=false;
			else
				open_QQCoin_Charging=true;

			pCanvas.showSplash();

	}

	public static void revisePasswordOK() {
		// revisePassword must hold the new password before the request is sent; only on success is
		// it copied into the passport and saved.
		myPassport.password = revisePassword;
		pCanvas.passportStore.saveProfile(myPassport.accountId+"", myPassport.password);
		pCanvas.showInfo(40 , "修改成功。");
		System.out.println("revisePasswordOK");
	}

	public static void revisePasswordFail(int cause) {
		pCanvas.showError(6,"旧密码输入错误。");
	}

	public static void revisePassportDataOK() {
		pCanvas.showInfo(40 , "修改成功。");
	}
	public static void revisePassportDataFail() {
		pCanvas.showError(13,"修改通行证资料失败。");
	}

	public String getQQId$0ld() {
		new Random();
		// Falls back to a fixed default when the uin property is absent.
		String tmp = getAppProperty("uin");
		if (tmp == null)
			tmp = "123456";
		return tmp;
	}

	public static void buyQQGood$0ld(Displayable root,String linkId,int goodId,int cost) {
		// Only cost is shown; linkId and goodId are not used by this form.
		RechargeResultForm form = new RechargeResultForm("Q币充值",cost,root,instance);
		form.showResult();
		Display.getDisplay(instance).setCurrent(form);
	}

	public static String getSID$0ld() {
		String tmp = instance.getAppProperty("uin");
		if (tmp == null)
			tmp = "123456";
		return tmp;
	}



	public static void getUpdate() {
		try {

			// The canvas loop and the network are stopped before the platform request, so nothing
			// keeps running while the MIDlet is destroyed.
			pCanvas.running = false;

			if (connectionManager != null)
				connectionManager.stopNet();
			pCanvas.stop();
			instance.platformRequest("http://3g.qq.com/forward.jsp?from=gamecszl&bid=70");
			instance.destroyApp(true);
		}
		catch(ConnectionNotFoundException e){
				e.printStackTrace();
			}
			catch(Exception e){
				e.printStackTrace();
			}
	}

	public static void startQQCoin_Charging() {
		try{
			instance.platformRequest("");
			instance.destroyApp(true);
			instance.notifyDestroyed();
		}
		catch(ConnectionNotFoundException e){
				// If the platform cannot handle the request, the app stays alive and shows an
				// error instead.
				e.printStackTrace();
				pCanvas.showError(22,"Q币充值发生异常，请退出程序访问xxx进行充值。");
			}
	}

	public MNGMIDlet() {
		instance = this;
		myPassport = new MNGPassport();
	}

	public void pauseApp() {

	}

	public void switchDisplayable(Displayable form) {
		Display.getDisplay(this).setCurrent(form);

	}

	public static MNGPassport getMyPassport() {
		return myPassport;
	}



	/**
	 * Stops the network and the canvas and releases the canvas before calling destroyApp, which in
	 * turn calls notifyDestroyed.
	 */
	public void exit() {
		if (connectionManager != null)
			connectionManager.stopNet();
		pCanvas.stop();
		pCanvas = null;
		destroyApp(true);

	}

	public static void startGameLogic() {
		// The canvas is stopped and released, and then a garbage collection is requested, to free
		// memory before the game initialises; gameLogic must already be loaded by initGameLogic.
		joinGame = true;
		if (pCanvas != null) {
			pCanvas.stop();
			pCanvas = null;
		}

		System.gc();
		gameLogic.init();
		gameLogic.startGameLogic();
	}

	public void destroyApp(boolean unconditional) {
		// Drops the game logic reference before telling the platform the MIDlet is destroyed.
		if (gameLogic != null)
			gameLogic = null;
		notifyDestroyed();
	}

	public static void startNet(String reg_ip, int reg_port) {
		// Replaces any previous client without stopping it and does not start its thread; callers
		// call start() afterwards, as reconnect and initGameLogic do.
		connectionManager = new MobileSocketClient();
		connectionManager.connect(reg_ip, reg_port);
	}

	public static void stopNet() {
		if (connectionManager != null)
			connectionManager.stopNet();
	}

	public static void reconnect() {
		// Reconnects to the area saved by initGameLogic.
		stopNet();
		startNet(selectArea_IP, selectArea_Port);
		connectionManager.start();
	}






	private static MobileSocketClient connectionManager = null;



	public static Communicator getCommunicator() {
		return communicator;
	}

	public static void setMyPassport(MNGPassport aMyPassport) {
		myPassport = aMyPassport;
	}

	public static GameLogic getGameLogic() {
		return gameLogic;
	}

	public static String getLinkid() {
		long tmp;
		Random rnd = new Random();

		// Repeats until the value has exactly twelve digits, between 100000000000 and
		// 999999999998. For example, a draw of 5000000000000 gives 5000000000000 % 999999999999 =
		// 5, which is drawn again. A negative result from Math.abs(Long.MIN_VALUE) is also
		// retried.
		do {
			tmp = Math.abs(rnd.nextLong()) % 999999999999L;
		}while (tmp <= 99999999999L);

		return tmp+"";
	}

	public void initGameLogic(String ip,int port) {
		// startNet below creates another client and overwrites this one, so the connection that is
		// started is the one from startNet.
		connectionManager = new MobileSocketClient();
		selectArea_IP = ip;
		selectArea_Port = port;
		startNet(ip, port);
		connectionManager.start();

		// Communicators are fetched only after the connection is running, and the version keys are
		// sent last, so onVersionReply has a live link.
		communicator = CommunicatorHolder.getCommunicator();
		gameSubscriber = CommunicatorHolder.getSharedCommunicator();

		try {
			Class gameLogicClass = Class.forName(getAppProperty("GameLogicClass"));
			gameLogic = (GameLogic)gameLogicClass.newInstance();
			gameLogic.load(this);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		CommunicatorHolder.getSharedCommunicator().sendKeyValues(clientVersion,uin,sid);
	}

public static boolean startNet = false;
	public static String tablePassword = "";

    public static int port;

    public static boolean lockTable = false;
    public static long passportID ;

    public static String IP;

    public static String selectArea_IP = "";
    public static int selectArea_Port = 0;

    public static String uin = null;
    public static String sid = null;


/**
 * Holds the new password while a change request is pending.
 */
public static String revisePassword = "";

 /**
  * Compared with the server version in onVersionReply; startApp$0ld fills it from the ver
  * property.
  */
 public static String clientVersion =null;

	  public void startApp() {
		  // initData must run before the login starts.
		  brinevanFrame.initData(this);
		  brinevanFrame.startBrineVanLogin();
	   }

	  public void startApp$0ld() {

		  // Reads uin and sid before the one-time property setup.
		  uin=getQQId();

		  sid=getSID();

		System.out.println("uin:"+uin+"    sid:"+sid);

		if (initialized) {
			initialized = false;

			IP = this.getAppProperty("IP");
				port = Integer.parseInt(this.getAppProperty("port"));
				try {
                    String  tmp = this.getAppProperty("SeatNum");

                    // Rooms are enabled only when SeatNum is present; a non-numeric value is
                    // caught and logged.
                    if (tmp != null) {
						includeRoom = true;
                        MaxSeatNum = Integer.parseInt(tmp);
					}
				}
				catch (Exception e) {
				System.out.println("The Platform is not include room!!");
				}

				try{
					 PromotionChannelID = Long.parseLong(this.getAppProperty("PromoID"));

				}
				 catch (Exception e) {
				 // A missing or non-numeric PromoID falls back to 1.
				 PromotionChannelID = 1L;
				 }

				try {
					clientVersion = this.getAppProperty("ver");
				}
				catch (Exception e) {
					System.out.println("no version in the JAD file!!!");
				}

			pCanvas = new PlatformCanvas(this,false);
			pCanvas.start();
			pCanvas.showNetworkNotice();
			Display.getDisplay(this).setCurrent(pCanvas);
			// GameID is parsed after the canvas is shown, so a missing property throws only once
			// the network notice is on screen.
			gameID = Long.parseLong(this.getAppProperty("GameID"));
		}

	  }

	public String getQQId() {
		// Both identifiers come from brinevanFrame rather than from app properties.
		return brinevanFrame.getQQId();
	}

	public static String getSID() {
		return brinevanFrame.getSID();
	}

	public static void buyQQGood(Displayable root,String linkId,int goodId,int cost) {
		brinevanFrame.buyQQGood(root, linkId, goodId, cost);
	}

}

/*
 * Runs the game's MIDP canvas. One thread (run) paces frames at frameTimeMs, draws the current
 * screen (a prepare screen, a battle screen or the saved-battle list), feeds it key input and
 * performs screen changes requested through pendingScreen. The standalone path, built from a
 * MIDlet, replays saved battles from a record store whose record 1 is an index of the others. The
 * networked path, built from a GameLogic, starts on the prepare screen. Key callbacks queue (type,
 * code) pairs that the game thread drains under the same lock, and much state is static and shared
 * with other classes, such as inputLocked, statusText and the Graphics that renderFrame draws on
 * while a screen loads.
 */
package jalrator;

import com.si.mng.framework.GameLogic;
import com.si.mng.gamelogic.Communicator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import com.si.mng.communication.mobile.CommunicatorHolder;

/**
 * Each constructor must be followed by initPrepareScreen or initSinglePlayer, which set up
 * graphics, view size and commands. The game thread is started only by initPrepareScreen or
 * loadSavedBattle.
 */
public final class RedWarCanvas extends GameCanvas implements Runnable,
        CommandListener {
    private BattleScreen battleScreen;
    private PrepareScreen prepareScreen;

    Command exitCommand;
    Command deleteCommand;
    Command playCommand;

    public static int canvasWidth;
    public static int canvasHeight;

    private boolean hasCrashed;
    private boolean hasRecords;
    private int recordCount;
    /**
     * Set from getWidth/getHeight after full-screen mode, together with canvasWidth/canvasHeight.
     * Both heights are raised to 208 on a 176-wide screen that reports fewer than 204 rows.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * True between beginIO and finishIO, so the crash handler in run knows it must call finishIO.
     */
    public static boolean ioBusy;
    public static RecordStore recordStore;
    public static Communicator communicator;
    public static boolean hasUnreadChat;

    /**
     * Holds the header of the last record parsed by parseBattleRecord, keyed by the names that
     * loadSavedBattle looks up.
     */
    private static Hashtable battleData;               //key-value
    /**
     * Arms table of the last parsed record, passed to BattleState.loadGameData.
     */
    public static byte[] armsData;
    public static Vector savedMessages;
    private Hashtable mapCache = null;

    //picture
    public static Image playImage;
    private static Image tipImage;
    public static Image overlayImage;
    private long frameStartMs;
    private long frameElapsedMs;
    /**
     * Target frame length in milliseconds. run sleeps out the rest of each frame, so 50 allows at
     * most 20 frames per second.
     */
    public static long frameTimeMs;

    public static Thread gameThread;
    public static GameLogic gameLogic;
    private static RedWarCanvas instance;
    private static Graphics graphics;
    public static boolean standalone;
    private int keyCode;
    /**
     * 0 after a press, 1 from a release pair, and 2 once that release is handled, meaning no key
     * is held. Only 0 allows key repeat.
     */
    private int keyType;
    /**
     * Flat queue of pairs, type then code, written by keyPressed/keyReleased on the UI thread and
     * drained by the game thread. Both sides lock on this vector.
     */
    private Vector keyEvents;
    /**
     * Frames since the last press. Once it reaches 10 it cycles 8, 9, 10, which sets the
     * key-repeat rhythm.
     */
    private int idleTicks;
    /**
     * Index read from record 1: keys are saved-battle names and values are their record IDs, in
     * the same order as recordNames and the recordList entries.
     */
    private static StringIndexMap savedRecords;
    private static Vector recordNames;

    /**
     * 0 prepare screen, 1 battle screen, 2 saved-battle list. Only the enter methods, the init
     * methods and the standalone constructor set it.
     */
    private static int screenState;            //Screen mark
    /**
     * Screen asked for by the request methods. On a frame where it differs from screenState, run
     * calls the matching enter method.
     */
    private static int pendingScreen;         //state exchange value
    /**
     * True from initRandomOrder until unlockInput. While it is set, key callbacks drop their
     * events and run calls the current screen's run() in place of render and processing.
     */
    public static boolean inputLocked;


    private boolean running;
    public static Font defaultFont;
    private static String errorText;
    private static RedWarMIDlet midlet;

    /**
     * Four colors drawn outermost first as nested rounded rectangles for the dialog box.
     * alertColors does the same for its two buttons.
     */
    private final int[] buttonColors;
    private final int[] alertColors;
    private String[] wrappedLines;
    private int alertHeight;
    private String okLabel;
    private int okHeight;
    private int okWidth;
    private int okX;
    private int okY;
    private String cancelLabel;
    private int cancelHeight;
    private int cancelWidth;
    private int cancelX;
    private int cancelY;
    private int alertWidth;
    private int alertX;
    private int alertY;
    /**
     * Three nested rectangles frame the loading bar. Each one sits one pixel further in on every
     * side, as x grows by 1 while the width shrinks by 2.
     */
    private static final int[] panelWidths;
    private static final int[] panelHeights;
    private static final int[] panelColors;
    private static int panelX;
    private static int panelY;
    private static int barWidth;
    private static int barHeight;
    public static String debugStage;
    private static String versionText;
    public static String statusText;
    public static String[] quickChats;   //quick-chat phrases
    private static ChatForm chatForm;
    /**
     * Permutation of the tip numbers 1..9, reshuffled by initRandomOrder before each screen
     * change.
     */
    private static byte[] randomOrder;
    List recordList;

    static {
        battleData = null;
        savedMessages = null;
        armsData = null;
        frameTimeMs = 50;
        inputLocked = false;

        // Progress cells are 12 by 9 pixels and placed 13 apart, which leaves a one-pixel gap
        // between cells.
        barWidth = 13 - 1;
        barHeight = 11 - 2;
        panelWidths = new int[]{149, 147, 145};
        panelHeights = new int[]{15, 13, 11};
        panelColors = new int[]{4408636, 8816772, 5856088};

        statusText = "";
        defaultFont = Font.getDefaultFont();
        hasUnreadChat = false;
        errorText = "";
        versionText = "ver 2.8";
        randomOrder = new byte[9];
    }

    /**
     * Standalone entry. It starts in list state 2 and creates the key queue and the map cache that
     * initSinglePlayer and loadLocalMaps use.
     */
    public RedWarCanvas(RedWarMIDlet dlet) {
        super(false);
        recordCount = 0;
        hasRecords = false;
        hasCrashed = false;
        running = true;
        buttonColors = new int[]{4408636, 2105119, 8816772, 5856088};
        alertColors = new int[]{4408636, 2105119, 4803655, 5856088};
        midlet = dlet;
        instance = this;
        communicator = CommunicatorHolder.getCommunicator();
        keyEvents = new Vector();
        recordNames = new Vector();
        mapCache = new Hashtable();
        keyType = 2;
        idleTicks = 0;
        try {
            // A missing image only prints the stack trace, and the field keeps its previous value.
            tipImage = Image.createImage("/image/tip.png");
            playImage = Image.createImage("/image/play.png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        pendingScreen = 2;
        screenState = 2;
        standalone = true;
    }

    /**
     * Networked entry. It takes the communicator from the given logic and loads only the tip
     * image; keyEvents is created later by initPrepareScreen.
     */
    public RedWarCanvas(GameLogic logic) {
        super(false);
        recordCount = 0;
        hasRecords = false;
        hasCrashed = false;
        running = true;
        buttonColors = new int[]{4408636, 2105119, 8816772, 5856088};
        alertColors = new int[]{4408636, 2105119, 4803655, 5856088};
        standalone = false;
        ioBusy = false;
        if (BattleState.debugEnabled) System.out.println(" constract RedWarCanvas ");
        gameLogic = logic;
        if (gameLogic == null && BattleState.debugEnabled) System.out.println(" parent = null");
        instance = this;
        communicator = gameLogic.getCommunicator();
        recordNames = new Vector();
        if (instance == null && BattleState.debugEnabled) System.out.println(" instance = null");
        try {
            tipImage = Image.createImage("/image/tip.png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only records the request; run performs the change on its next unlocked frame.
     */
    public static void requestListScreen() {
        pendingScreen = 2;
    }

    /**
     * Opens the store without creating it. Record 1 holds the index, so the battle count is the
     * record count minus 1; for example, 4 records give 3 battles.
     */
    public boolean loadRecordStore() {
        try {
            recordStore = RecordStore.openRecordStore("RedWar2.51", false);
        }
        catch (RecordStoreException ex) {
        }
        // A missing store leaves recordCount unchanged, so the method returns false with nothing
        // loaded.
        if (recordStore != null) {
            try {
                recordCount = recordStore.getNumRecords() - 1;
            }
            catch (RecordStoreNotOpenException ex) {
            }
        }
        // hasRecords and savedRecords are set only when at least one battle follows the index
        // record.
        if (recordCount>0){
        	if (BattleState.debugEnabled) System.out.println(" 记录数= "+recordCount);
        	hasRecords=true;
        	try {
        		savedRecords=parseRecordList(recordStore.getRecord(1));
        	} catch (InvalidRecordIDException ex) {
        	} catch (RecordStoreNotOpenException ex) {
        	} catch (RecordStoreException ex) {
        	}
        }
    	return hasRecords;
    }

    /**
     * The list's selected position doubles as the savedRecords index, because initRecordList
     * appended entries in that order.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == playCommand) {
            loadSavedBattle(recordList.getSelectedIndex());
        }
        if (c == deleteCommand) {
            deleteRecord(recordList.getSelectedIndex());
        }
        if (c == exitCommand) {
            exitGame();

        }
    }

    /**
     * readRecord must come first, because it fills battleData and armsData, which everything below
     * reads from.
     */
    private void loadSavedBattle(int item) {
        savedMessages = readRecord(item);
        //saved broken
        if (savedMessages==null){
            // On a record that cannot be parsed, the alert shows for 5 s while this thread sleeps
            // 2.5 s, and the list stays current.
            Alert a = new Alert(null, "记录已损坏", null, AlertType.INFO);
            a.setTimeout(5000);
            midlet.setAlert(a);
            try{
            	Thread.sleep(2500);
            }catch(InterruptedException ex){
            	midlet.exit(); 
            }
            return;
        }     
        try {
            if (BattleState.debugEnabled) System.out.println("  创建战场");
            // The header values from battleData go into BattleState before map state and arms data
            // are loaded.
            BattleState.paused = true;
            BattleState.selectedSide = ( (Integer) battleData.get("mapType")).
                intValue();
            BattleState.selectedIndex = ( (Integer) battleData.get("mapIndex")).
                intValue();
            BattleState.bornPoint = new String( (String) battleData.get(
                "mapBornPoint"));
            if (BattleState.debugEnabled) System.out.println("Data.mapType= " + BattleState.selectedSide);
            if (BattleState.debugEnabled) System.out.println("Data.mapNumber= " + BattleState.selectedIndex);
            // The ammo counts were narrowed to int when parsed and are widened back to long here.
            BattleState.whiteTeam= new GameRecord( (String) battleData.get("whitePlayerName"),(String) battleData.get("whitePlayerTeam"),( (Integer)battleData.get("whitePlayerAmmo")).longValue());
            BattleState.blackTeam=new GameRecord( (String) battleData.get("blackPlayerName"),(String) battleData.get("blackPlayerTeam"),( (Integer)battleData.get("blackPlayerAmmo")).longValue());
            //init map data
            if (MapData.objects != null) {
                BattleState.initMapState();
            }
            else if (BattleState.debugEnabled) System.out.println(" Map.maps=null");
            BattleState.loadGameData(armsData);
            standalone = true;
            BattleState.viewSide=0;
            BattleState.myTurn = true;

            // The canvas is shown before the thread starts, so the first frame paints onto the
            // visible display.
            switchDisplay(this);

          // The sound question is asked once; after BattleState.loaded is set the battle starts
          // directly. Calling both requestBattleScreen and enterBattleScreen makes pendingScreen
          // and screenState both 1, so run does not enter the battle again.
          if (!BattleState.loaded) {
			showDialog("声音？","开","关");
		  } else {
			requestBattleScreen();
			enterBattleScreen();
           }
          startThread();

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fields are read in this fixed order: int mapType, int mapIndex, UTF born point, int length
     * followed by that many arms bytes, then for white and then black a UTF name, a UTF team and a
     * long ammo count, then UTF messages until the data ends.
     */
    private Vector parseBattleRecord(byte[] data) {
        // battleData is replaced on each call, so it always reflects the record parsed last.
        battleData = new Hashtable();
        Vector v = new Vector();
        String key = null;
        String value = null;
        StringBuffer sb=new StringBuffer();
        byte[] b=data;
        int num=0;
        ByteArrayInputStream bais= new ByteArrayInputStream(b);
        DataInputStream dis = new DataInputStream(bais);
        // When readUTF reaches the end of the data it throws EOFException, an IOException, and the
        // messages read so far are returned. A header cut short also ends this way, with an empty
        // vector. Any other exception returns null, which loadSavedBattle reports as a damaged
        // record.
        try{
            battleData.put("mapType",new Integer(dis.readInt()));
            battleData.put("mapIndex",new Integer(dis.readInt()));
            battleData.put("mapBornPoint",dis.readUTF());
            num=dis.readInt();
            // a new array each time: records saved with tables of other lengths follow one another
            armsData=new byte[num];
            dis.read(armsData,0,num);
            battleData.put("whitePlayerName",dis.readUTF());
            battleData.put("whitePlayerTeam",dis.readUTF());
            // The long ammo count is stored narrowed to an int.
            battleData.put("whitePlayerAmmo",new Integer((int)dis.readLong()));
            battleData.put("blackPlayerName",dis.readUTF());
            battleData.put("blackPlayerTeam",dis.readUTF());
            battleData.put("blackPlayerAmmo",new Integer((int)dis.readLong()));
            if (BattleState.debugEnabled) System.out.println("以下为消息：");
            // read messages until the stream ends
            while(true) {
                String temp=dis.readUTF();

                com.si.mng.communication.mobile.MobilePacket inP=communicator.newPacket();
                // Each message reads like {a=1, b=2}. '{' is skipped, '=' closes a key, and ',' or
                // '}' closes a value, both trimmed. That example puts a→"1" and b→"2" into a new
                // packet.
                for (int i = 0; i < temp.length(); i++) {
                    char c = temp.charAt(i);
                    if (c == '{') continue;
                    if (c == '=') {
                        key = sb.toString().trim();
                        sb.delete(0, sb.length());

                        continue;
                    }
                    else if ((c == ',') || (c == '}')) {
                        value = sb.toString().trim();
                        inP.putString(key,value);
                        key = null;
                        sb.delete(0, sb.length());

                    } else {
                        sb.append(c);
                    }

                }
                // Packets keep the order of the messages in the record.
                v.addElement(inP);
            }

        } catch (IOException ex) {   return v;
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Removes the entry at item from the list, recordNames and savedRecords, deletes its record by
     * ID, then rewrites record 1 as name#id$ pairs, such as a#2$b#3$.
     */
    private void deleteRecord(int item) {
    	recordNames.elementAt(item);
    	// The record ID is read before removeAt shifts the entries, so the deleted record matches
    	// the removed list entry.
    	int rec=savedRecords.values[item];
        recordList.delete(item);
        // With no entries left, Play and Delete are removed so neither can run without a
        // selection.
        if (recordList.size()==0){
            recordList.removeCommand(playCommand);
            recordList.removeCommand(deleteCommand);
        }
        recordNames.removeElementAt(item);
    	savedRecords=savedRecords.removeAt(item);
    	
    	try{
    		recordStore.deleteRecord(rec);
    	}catch (InvalidRecordIDException ex) {
        } catch (RecordStoreNotOpenException ex) {
        } catch (RecordStoreException ex) {
        }
        StringBuffer sb = new StringBuffer();
        byte[] b=null;
        if(null!=savedRecords){
        	for(int ii=0;ii<savedRecords.values.length;ii++){
        		sb.append(savedRecords.keys[ii]).append('#').append(savedRecords.values[ii]).append('$');
        	}
        	// written with writeUTF, as every reader of the index uses readUTF
        	ByteArrayOutputStream index = new ByteArrayOutputStream();
        	try { new java.io.DataOutputStream(index).writeUTF(sb.toString()); } catch (IOException ex) { }
        	b = index.toByteArray();
        }else{
        	// When removeAt yields null, the index becomes zero bytes. parseRecordList then fails
        	// its readUTF and returns null.
        	b = new byte[0] ;
        }
        try{
        	recordStore.setRecord(1, b, 0, b.length);
        }catch (InvalidRecordIDException ex) {
        } catch (RecordStoreNotOpenException ex) {
        } catch (RecordStoreException ex) {
        }
    	// Keeps recordCount equal to the number of stored battles, the index record excluded.
    	recordCount--;

    }

    /**
     * run checks running once per loop, so the thread ends after the current frame.
     */
    public final void stopRunning() {
        running = false;
    }

    /**
     * Stops the loop and closes the store before destroying the MIDlet. Store errors are ignored,
     * so the exit still goes ahead.
     */
    private void exitGame() {
        stopRunning();
        if (recordStore != null) try {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreNotOpenException ex) {
        }
        catch (RecordStoreException ex) {
        }
        try {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
        catch (MIDletStateChangeException ex) {
        }
    }

    /**
     * Maps a list position to its record ID through savedRecords and parses that record. A store
     * error leaves the result null.
     */
    private Vector readRecord(int index) {
        int oi = savedRecords.values[index];
        Vector ret=null;
        try {
            ret=parseBattleRecord(recordStore.
                                               getRecord(oi));
        }
        catch (InvalidRecordIDException ex) {
        }
        catch (RecordStoreNotOpenException ex) {
        }
        catch (RecordStoreException ex) {
        }

        return ret;

    }
    
    /**
     * The index is one UTF string of name#id$ entries. Counting '$' sizes the arrays; then '#'
     * ends a name and '$' ends an ID. For example, a#2$b#3$ gives keys {a, b} and values {2, 3}.
     * Each name is also appended to recordNames. A null or unreadable record returns null.
     */
    public static StringIndexMap parseRecordList(byte[] b) {
    	if (BattleState.debugEnabled) System.out.println(" get records lsit!!!");
        String data=null;
        StringBuffer sb=new StringBuffer();
        String temp = null;
        if(null!=b){
        	ByteArrayInputStream bais= new ByteArrayInputStream(b);
        	DataInputStream dis = new DataInputStream(bais);
        	try {
        		data = dis.readUTF();
        	} catch (IOException ex) {      }
        	if (null==data){
        		return null;
        	}else{
        		for(int ii=0;ii<data.length();ii++){
        			if (BattleState.debugEnabled) System.out.println("=>i__"+(int)data.charAt(ii));
        		}
        		if (BattleState.debugEnabled) System.out.println(" the  list :"+data);
        		String s = null;
        		int j = 0;
        		// First pass counts entries so that both arrays can be allocated at their final
        		// size.
        		for (int i = 0; i < data.length(); i++) {
        			s = data.charAt(i) + "";
        			if (s.equals("$")) {
        				j++;
        			}
        		}
        		String[] keys = new String[j];
        		int[] values = new int[j];
        		j = 0;
        		temp = null;
        		for (int i = 0; i < data.length(); i++) {
        			s = data.charAt(i) + "";
        			if (s.equals("#")) {
        				temp = sb.toString();
        				sb.delete(0, sb.length());
        				continue;
        			} else if (s.equals("$")) {
        				recordNames.addElement(temp);
        				keys[j] = new String(temp);
        				// The text between '#' and '$' must be a decimal integer; otherwise
        				// Integer.parseInt throws NumberFormatException out of this method.
        				values[j] = Integer.parseInt(sb.toString());
        				temp = null;
        				j++;
        				sb.delete(0, sb.length());
        				
        				continue;
        			} else {
        				sb.append(s);
        			}
        		}
        		return StringIndexMap.create(keys, values);
        	}
        	
        }else{
        	if (BattleState.debugEnabled) System.out.println(" data ==null ");
        	return null;
        }
    }

    /**
     * chatForm is created by initPrepareScreen or initSinglePlayer, so one of them must have run
     * first.
     */
    public static void addChatMessage(String str) {
        chatForm.addMessage(str);
        hasUnreadChat = true;

    }

    /**
     * Networked setup. It builds the list, commands and chat form from BattleState.messages, sets
     * screen state 0 in both fields, sizes the view, then either asks about sound or enters the
     * prepare screen, and starts the game thread.
     */
    public final void initPrepareScreen() {
    	if (BattleState.debugEnabled) System.out.println(" RedWarCanvas init ");
    	try{
    		// BattleState.messages is used as follows: 4..10 are the quick-chat phrases, 0 the list
    		// title, 1..3 the command labels and 11 the chat form title.
    		quickChats = new String[] {BattleState.messages[4],BattleState.messages[5],BattleState.messages[6],
                    BattleState.messages[7],BattleState.messages[8],BattleState.messages[9],BattleState.messages[10] };
    		
                    recordList = new List(BattleState.messages[0], Choice.IMPLICIT);
                    playCommand = new Command(BattleState.messages[1],Command.SCREEN, 1);
                    deleteCommand = new Command(BattleState.messages[2],Command.SCREEN, 2);
                   	exitCommand = new Command(BattleState.messages[3],Command.EXIT, 0);
                   	
                    chatForm = new ChatForm(BattleState.messages[11]);
                       
                    screenState = 0;
                    pendingScreen = screenState;
					keyEvents = new Vector();
					
					setFullScreenMode(true);   //get screen size
					graphics = getGraphics(); // after full-screen mode, which makes the buffer anew
					viewWidth = canvasWidth = getWidth();
					viewHeight = canvasHeight = getHeight();
					// A 176-wide screen reporting fewer than 204 rows is treated as 208 high; for
					// example, 176x182 becomes 176x208 for all layout below.
					if ((viewWidth == 176) && (viewHeight < 204)) {
						viewHeight = 208;
						canvasHeight = 208;
			        }

					keyType = 2;
					idleTicks = 0;
					// Centers the 149-wide loading panel; a 176-wide view gives (176 - 149) / 2 =
					// 13.
					panelX = (viewWidth - panelWidths[0]) / 2;
					panelY = (viewHeight - panelHeights[0]) / 2;
					if (!BattleState.loaded) {
						showDialog("声音？","开","关");
					} else {
						enterPrepareScreen();
			        }
					
					startThread();
                   	
        	}catch(Exception ex){
    		ex.printStackTrace();
    	
        }
					
    }
    
    /**
     * Standalone setup, matching initPrepareScreen in graphics and sizing. It loads the bundled
     * maps and shows the saved-battle list in place of starting the thread; loadSavedBattle starts
     * the thread later.
     */
    public final void initSinglePlayer() {
    	
    	if ( BattleState.debugEnabled) System.out.println(" single 播放器");

                    recordList = new List(BattleState.messages[0], Choice.IMPLICIT);
                    playCommand = new Command(BattleState.messages[1],Command.SCREEN, 1);
                    deleteCommand = new Command(BattleState.messages[2],Command.SCREEN, 2);
                   	exitCommand = new Command(BattleState.messages[3],Command.EXIT, 0);
                   	chatForm = new ChatForm(BattleState.messages[11]);
 					keyEvents = new Vector();
					
		
					setFullScreenMode(true);   //get screen size
					graphics = getGraphics(); // after full-screen mode, which makes the buffer anew
					
					viewWidth=canvasWidth=getWidth();
					viewHeight=canvasHeight=getHeight();
					if ((viewWidth == 176) && (viewHeight<204)){
						viewHeight = 208;
						canvasHeight=208;
						
					}
					keyType=2;
					idleTicks=0;
					panelX = (viewWidth - panelWidths[0]) / 2;
					panelY = (viewHeight - panelHeights[0]) / 2;
					
                   	// Maps must be loaded before a saved battle is chosen, because loadSavedBattle
                   	// calls initMapState only when MapData.objects is set.
                   	loadLocalMaps();
                   	initRecordList();
                       
    }
    /**
     * Sets list state 2 in both fields, fills recordList, attaches the commands with this canvas
     * as listener, and shows the list.
     */
    private void initRecordList() {
    	if (BattleState.debugEnabled) System.out.println(" init playrecord form");
        screenState=2;
        pendingScreen=screenState;
        StringBuffer sb =new StringBuffer();
        if (savedRecords!=null){
        	
        	sb.append("");
        	for (int i = 0; i < savedRecords.keys.length; i++) {
        		
        		// Each entry reads name-ID; key a with ID 2 shows as a-2.
        		sb.append(savedRecords.keys[i]).append("-").
                append(savedRecords.values[i]);
        		recordList.append(sb.toString(),null);
        		sb.delete(0,sb.length());
        	}
        	
        }
        recordList.addCommand(playCommand);
        recordList.addCommand(deleteCommand);
        recordList.addCommand(exitCommand);
        recordList.setCommandListener(this);
        switchDisplay(recordList);  
    }
    
    /**
     * Type 0 and the code are added as one pair under the lock, so the game thread never reads
     * half a pair. Events are dropped while input is locked.
     */
    protected final void keyPressed(int c) {
        synchronized (keyEvents) {
            if ((keyEvents == null) || RedWarCanvas.inputLocked) {
                return;
            }
            keyEvents.addElement(new Integer(0));
            keyEvents.addElement(new Integer(c));
        }
    }

    /**
     * Drains pairs in order. A press resets idleTicks and goes straight to the current screen, and
     * a release sets keyType to 2. The last pair's type and code stay in the fields for the repeat
     * check below.
     */
    private void processKeyEvents() {
        synchronized (keyEvents) {
            while ((keyEvents != null) && (!keyEvents.isEmpty())) {
                // A single leftover element cannot form a pair, so the queue is cleared.
                if (keyEvents.size() <= 1) {
                    keyEvents.removeAllElements();
                    return;
                }
                keyType = ((Integer) keyEvents.firstElement()).intValue();
                keyEvents.removeElementAt(0);
                keyCode = ( (Integer) keyEvents.firstElement()).intValue();
                keyEvents.removeElementAt(0);
                if (keyType == 0) {
                    //设置空闲时间  因为是按键被按住

                    this.idleTicks = 0;
                    if ((screenState == 0) && (this.prepareScreen != null)) {
                        this.debugStage = "pScreen.keyPressed";
                        this.prepareScreen.onKeyPressed(this.keyCode);

                    }
                    if ( (screenState == 1) && (battleScreen != null)) {
                        debugStage = "bScreen.keyPressed()";
                        battleScreen.keyPressed(keyCode);
                    }


                    continue;
                }
                if (keyType == 1) {
                    this.keyType = 2;
                }

            }
            //非空闲时，上、下、左、右键按住不放.
            if ( (this.keyType == 0) && (this.idleTicks == 10)) {
                // Only the direction keys and the 2, 8, 4, 6, 5 and 3 digit keys repeat while
                // held.
                if (screenState == 0) {

                    if ( (this.keyCode == Key.Codes.NUM2) ||
                        (this.keyCode == Key.Codes.NUM8) || (this.keyCode == Key.Codes.up) ||
                        (this.keyCode == Key.Codes.down) ||
                        (this.keyCode == Key.Codes.NUM4) ||
                        (this.keyCode == Key.Codes.NUM6) || (this.keyCode == Key.Codes.NUM5) ||
                        (this.keyCode == Key.Codes.NUM3)) {

                        if (this.prepareScreen != null) {
                            this.prepareScreen.onKeyPressed(this.keyCode);
                        }

                    }

                }
                            else if ( (this.keyCode == Key.Codes.NUM2) ||
                                                        (this.keyCode == Key.Codes.NUM8)
                                                        || (this.keyCode == Key.Codes.up) ||
                                                        (this.keyCode == Key.Codes.down) ||
                                                        (this.keyCode == Key.Codes.NUM4)
                                                        ||
                                                        (this.keyCode == Key.Codes.NUM6) ||
                                                        (this.keyCode == Key.Codes.NUM5) ||
                                                        (this.keyCode == Key.Codes.NUM3)) {

                                                        // Any screen state other than 0 reaches this branch,
                                                        // and repeats go to battleScreen when one exists.
                                                        if (this.battleScreen != null) {
                                                            this.battleScreen.keyPressed(this
                                                                    .keyCode);

                                                        }


                    }

            }
            // After a press sets 0, later frames see 1 up to 10 and repeat fires at 10. The update
            // then gives 8, so repeat fires again every third frame. At 50 ms frames that is after
            // about 500 ms, then every 150 ms.
            idleTicks = this.idleTicks < 10 ? idleTicks + 1 : 8;

        }
    }

    /**
     * Type 1 is queued; draining it sets keyType to 2, which stops key repeat.
     */
    protected final void keyReleased(int c) {
        synchronized (keyEvents) {
            if ( (keyEvents == null) || inputLocked) {
                return;
            }
            keyEvents.addElement(new Integer(1));
            keyEvents.addElement(new Integer(c));
        }
    }

    /**
     * Reads bundled maps /map/T_N.bin into MapData.objects[T]. For type 0 and then type 1, N
     * counts up from 1 until a resource is missing. For example, files 0_1, 0_2 and 1_1 give
     * objects[0] two maps and objects[1] one.
     */
    private void loadLocalMaps() {
    	if (BattleState.debugEnabled)
    		System.out.println("读取本地地图");
    	BattleState.initGame();
    	int i = 0;
    	int j = 1;
    	String key = null;
    	// get all maps from resource files!!!
    	while (true) {
    		key = new StringBuffer().append(i).append("_").append(j)
    				.toString();
    		// Keys already cached are skipped without reading the resource again.
    		if (mapCache.containsKey(key)) {
    			j += 1;
    			continue;
    		}
    		InputStream is = this.getClass().getResourceAsStream(
    				new StringBuffer().append("/map/").append(key)
					.append(".bin").toString());
    		// The first missing type-0 file switches the scan to type 1, and the first missing
    		// type-1 file ends it. A missing 0_1 therefore leaves type 0 empty.
    		if (is == null) {
    			if (i != 0)
    				break;
    			i = 1;
    			j = 1;
    		} else {
    			try {
    				int k = 0;
    				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    				while (true) {
    					k = is.read();
    					if (k == -1) {
    						break;
    					}
    					bytes.write(k);
    				}
    				is.close();
    				byte[] mapData = bytes.toByteArray();
    				if (BattleState.debugEnabled)
    					System.out.println(new StringBuffer().append("mapName:")
							.append(key).toString());

    				mapCache.put(key, MapData.parse(mapData));
    				j += 1;
    			} catch (IOException ex) {
    				ex.printStackTrace();
    			}
    		}
    	}

    	// For each type, counts consecutive keys from T_1 to size the row, then fills it in the
    	// same order. A gap in the numbering ends the row.
    	for (int m = 0; m < 2; m++) {
    		int n = 1;
    		StringBuffer temp = new StringBuffer(new StringBuffer().append(m)
				.append("_1").toString());
    		while (mapCache.containsKey(temp.toString())) {
    			if (BattleState.debugEnabled)
    				System.out.println(new StringBuffer().append("key:").append(
							temp.toString()).toString());
    			
    			n += 1;
    			temp.setLength(2); // keeps the type and "_" before the number
    			temp.append(n);
    		} 
    		// objects is indexed by type here, so it must already hold two rows.
    		MapData.objects[m] = new MapData[n - 1];
    		n = 1;
    		temp = new StringBuffer(new StringBuffer().append(m).append("_1")
					.toString());
    		while (mapCache.containsKey(temp.toString())) {
    			MapData.objects[m][n - 1] = (MapData) mapCache.get(temp
						.toString());
    			
    			n += 1;
    			temp.setLength(2); // keeps the type and "_" before the number
    			temp.append(n);
    		}
    		
    	}
    	// The cache is dropped afterwards, so this method runs once per instance.
    	mapCache = null;
    }

    /**
     * Ends the locked loading phase begun by initRandomOrder and sets statusText to null.
     */
    public static void unlockInput() {
        inputLocked = false;
        statusText = null;

    }

    /**
     * Lays out a centered box with the text wrapped to 18 pixels less than its width. On a
     * 176-wide view the box is 148 wide and x is 14. One line in a 16-pixel font makes it 16 + 0 +
     * 18 = 34 high. Button sizes and corners are also worked out here.
     */
    private void showDialog(String s, String strOk, String strCancel) {
        alertWidth = viewWidth - 28;
        wrappedLines = Tools.TextWrapper.wrapText(s, alertWidth - 6 - 12,
        defaultFont);
        // Lines are spaced 4 pixels apart, with 18 pixels of padding in total.
        alertHeight=wrappedLines.length * defaultFont.getHeight()+ (wrappedLines.length - 1) * 4 + 6 + 12;
        alertX=(viewWidth - alertWidth) / 2;
        alertY=(viewHeight - alertHeight) / 2;
        okLabel = strOk;
        if (okLabel != null) {
            // Buttons are 12 pixels wider than their label and 8 taller than the font. The OK
            // button sits at the left edge and the cancel button at the right, matching the left
            // and right soft keys handled in run.
            okWidth=defaultFont.stringWidth(okLabel) + 12;
            okHeight=defaultFont.getHeight() + 8;
            okX=2;
            okY=viewHeight - 2 - okHeight;
        }
        cancelLabel=strCancel;
        if(cancelLabel !=null){
             cancelWidth = defaultFont.stringWidth(cancelLabel) + 12;
             cancelHeight = defaultFont.getHeight() + 8;
             cancelX=viewWidth - cancelWidth - 2;
             cancelY=viewHeight - 2 - cancelHeight;

        }

    }

    /**
     * Each layer is inset one more pixel on every side, with its corner arc shrinking from 4 to 1,
     * which gives the box a stepped border.
     */
    private void drawDialog(Graphics g) {
        for (int ii = 0; ii < buttonColors.length; ii++) {
            g.setColor(buttonColors[ii]);
            g.fillRoundRect(alertX + ii, alertY + ii, alertWidth - 2 * ii,
                                               alertHeight - 2 * ii,
                                               buttonColors.length - ii,
                                               buttonColors.length - ii);
        }
        g.setFont(defaultFont);
        g.setColor(12444902);
        // Text starts 9 pixels below the top of the box, and each line is centered on the view's
        // middle, which is also the box's middle.
        int y = alertY + 6 + 3;
        for (int jj = 0; jj < wrappedLines.length; jj++) {
            g.drawString(wrappedLines[jj], (viewWidth/2),
                         y + jj * (defaultFont.getHeight() + 4),
                         Graphics.HCENTER | Graphics.TOP);
        }
        // Buttons are drawn only when showDialog was given a label for them.
        if (okLabel != null) {
            for (int i = 0; i < alertColors.length; i++) {
                g.setColor(alertColors[i]);
                g.fillRoundRect(okX + i, okY + i, okWidth - i * 2,
                                               okHeight - i * 2,
                                                          alertColors.length -
                                                          i,
                                                          alertColors.length -
                                                          i);
            }
            g.setColor(12444902);
            g.drawString(okLabel, okX + 6, okY + 4,
                                                Graphics.LEFT | Graphics.TOP);
        }
        if(cancelLabel!=null){
        for (int i = 0; i < alertColors.length; i++) {
            g.setColor(alertColors[i]);
            g.fillRoundRect(cancelX + i, cancelY + i, cancelWidth - i * 2,
                            cancelHeight - i * 2,
                            alertColors.length -
                            i,
                            alertColors.length -
                            i);
        }
        g.setColor(12444902);
        g.drawString(cancelLabel, cancelX + 6, cancelY + 4,
                     Graphics.LEFT | Graphics.TOP);
        }

    }

    /**
     * Calls RedWarGameLogic.canBeginIO with the game thread, then marks IO as busy. Each call
     * should be paired with finishIO.
     */
    public static void beginIO() {
        RedWarGameLogic.canBeginIO(gameThread);
        ioBusy = true;
    }

    /**
     * Clears the flag so the crash handler in run does not call finishIO again.
     */
    public static void finishIO() {
        RedWarGameLogic.finishIO();
        ioBusy = false;
    }

    /**
     * Main loop. Until the sound question is answered, it only shows the dialog. After that, each
     * frame either lets a locked screen load or renders, handles keys, runs the screen's
     * processing and performs any requested screen change. It then flushes and sleeps out the rest
     * of the frame.
     */
    public final void run() {
        try {
            while (running) {
                this.frameStartMs = System.currentTimeMillis();
                // Before the sound answer, each frame paints the canvas black, draws the dialog
                // and reads only the soft keys; other keys are consumed and ignored.
                if (!BattleState.loaded) {
                    RedWarCanvas.graphics.setColor(0, 0, 0);
                    RedWarCanvas.graphics.fillRect(0, 0, canvasWidth,
                            canvasHeight);
                    drawDialog(RedWarCanvas.graphics);
                    synchronized (keyEvents) {
                        // The lock is held so the UI thread cannot add to the queue while pairs
                        // are taken from it.
                        while (keyEvents != null && !keyEvents.isEmpty()) {
                            if (keyEvents.size() <= 1) {
                                keyEvents.removeAllElements();
                                return;
                            }
                            keyType = ( (Integer) keyEvents.firstElement()).
                                      intValue();
                            keyEvents.removeElementAt(0);
                            keyCode = ( (Integer) keyEvents.firstElement()).
                                      intValue();
                            keyEvents.removeElementAt(0);
                            if (keyType == 0) {
                                // The left soft key matches the left button and sets soundOn
                                // true; the right one sets it false. Both set loaded, so the
                                // dialog is not shown again. A networked game goes on to the
                                // prepare screen and a standalone replay to the battle screen.
                                if (!standalone){
	                                if (keyCode == Key.Codes.leftSoft) {
	                                	enterPrepareScreen();
	                                    BattleState.soundOn=true;
	                                    BattleState.loaded=true;
	
	                                } else if (keyCode == Key.Codes.rightSoft) {
	                                	enterPrepareScreen();
	                                     BattleState.soundOn=false;
	                                     BattleState.loaded=true;
	                                }
                                }else{
                                	if (keyCode == Key.Codes.leftSoft) {
                                		requestBattleScreen();
                                		enterBattleScreen();
                                		BattleState.soundOn=true;
                                		BattleState.loaded=true;

                                    } else if (keyCode == Key.Codes.rightSoft) {
                                    	requestBattleScreen();
                                		enterBattleScreen();
                                		BattleState.soundOn=false;
                                		BattleState.loaded=true;
                                    }
                                }
                            }
                        }
                    }
                }  else {
                	// While input is locked, the screen's run() does the frame's work, and no
                	// rendering, key handling or screen change happens.
                	if (inputLocked) {
                		if (this.screenState == 1) {
                			if (this.battleScreen != null) {
                				this.debugStage = "bScreen.run()";
                				battleScreen.run();
                			}
                		} else if ((this.screenState == 0) &&
                				(this.prepareScreen != null)) {
                			this.debugStage = "pScreen.run()";
                			this.prepareScreen.run();

                		}
                	} else {
                		render();
                		processKeyEvents();
                		if (this.screenState == 0) {
                			if (this.prepareScreen != null) {
                				this.debugStage = "pScreen.processing()";
                				this.prepareScreen.processing();
                			}
                		} else if (this.screenState == 1) {
                			if (this.battleScreen != null) {
                				this.debugStage = "bScreen.processing()";

                				this.battleScreen.update();

                			}

                    }


                // Screen changes happen after the frame's drawing and processing, so a screen
                // never switches in the middle of a frame.
                if (pendingScreen != screenState) {
                    if (pendingScreen == 0) {
                        this.debugStage = "toPrepareScreen()";

                        enterPrepareScreen();

                    } else if (pendingScreen == 1) {
                        this.debugStage = "toBattleScreen()";
                        enterBattleScreen();

                    } else if (pendingScreen == 2) {
                        debugStage = "toList()";
                        enterListScreen();
                    }
                }
            }
                }
                // Every frame is flushed in every branch, including the dialog frames.
                flushGraphics();
                this.frameElapsedMs = (System.currentTimeMillis() -
                                       this.frameStartMs);

                // If a frame took 30 ms against a 50 ms target, the thread sleeps 20 ms. A frame
                // longer than the target does not sleep.
                if (frameElapsedMs <= frameTimeMs) {
                    try {
                        Thread.sleep(frameTimeMs - frameElapsedMs);
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }

            }

            if (!standalone) releaseResources();
        }catch (Exception e) {
		// Handles a crash once. It shows a message, stops the loop, ends any open IO, reports the
		// stage recorded in debugStage and exits through RedWarGameLogic.
		if (!this.hasCrashed) {
			String str = null;

			if (e instanceof NullPointerException) {
				str = "空指针错误";
			} else if (e instanceof NoSuchElementException) {
				str = "元素缺少错误" + errorText;
			} else {
				str = "未知错误";
			}
			// The clip is reset to the whole canvas so the message is not cut off by a clip left
			// from the last drawing.
			graphics.setClip(0, 0, getWidth(), getHeight());
			graphics.setColor(255, 0, 0);
			graphics.drawString(str + debugStage, getWidth() / 2,
					getHeight() / 2, 17);

			flushGraphics();

			e.printStackTrace();
			this.hasCrashed = true;
			this.running = false;
			// Releases IO that had begun but not finished when the exception occurred.
			if (ioBusy)
				finishIO();
			RedWarGameLogic.sendError(debugStage + " has "
					+ e.toString());
			RedWarGameLogic.directExitGame();
		}
	}
}

    public static void setStatusText(String s) {
        statusText = s;
    }

    public static void setErrorText(String s) {
        errorText = s;
    }

    /**
     * Sets running before the thread starts, so a loop ended by stopRunning or enterListScreen can
     * run again.
     */
    private void startThread() {
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Fisher–Yates shuffle from the end. Step i picks an index in 0..8-i and swaps it into
     * position 8-i, so each tip number 1..9 appears exactly once. It also locks input and clears
     * statusText, which begins the loading phase.
     */
    private static void initRandomOrder() {
        inputLocked = true;
        Random r = new Random();
        for (int i = 0; i < randomOrder.length; i++) {
            randomOrder[i] = (byte) (i + 1);
        }
        // shuffle the tip order
        for (int i = 0; i < randomOrder.length; i++) {
            // >>> 1 clears the sign bit, so the modulus is never negative.
            int index = (r.nextInt() >>> 1) % (randomOrder.length - i);
            byte temp = randomOrder[index];
            randomOrder[index] = randomOrder[(randomOrder.length - 1 - i)];
            randomOrder[(randomOrder.length - 1 - i)] = temp;
        }
        statusText = "";
    }

    /**
     * Only records the request; run performs the change on its next unlocked frame.
     */
    public static void requestBattleScreen() {
        pendingScreen = 1;
    }

    /**
     * openChat and showCanvas both set hasUnreadChat to false; only addChatMessage sets it to true.
     */
    public static void openChat() {
    	System.out.println("net broken");
        // gameLogic is set only by the networked constructor, so this method needs that path.
        gameLogic.switchToDisplayable(chatForm);
        hasUnreadChat = false;

    }

    /**
     * Goes through midlet, which only the standalone constructor sets.
     */
    private static void switchDisplay(Displayable d) {
    	System.out.println("切换"+d.toString());
    	midlet.switchToDisplayable(d);
    }

    public static void requestPrepareScreen() {
        pendingScreen = 0;
    }

    /**
     * Needs gameLogic, so it works only on the networked path.
     */
    public static void showCanvas() {
        gameLogic.switchToDisplayable(instance);
        hasUnreadChat = false;
    }

   
    /**
     * Locks input and shuffles the tips, shows this canvas, stops music, then replaces the prepare
     * screen with a new battle screen. Input stays locked, and run calls battleScreen.run() each
     * frame, until unlockInput clears it.
     */
    private void enterBattleScreen() {

        initRandomOrder();
        if (gameLogic==null){
        	switchDisplay(this);
        }else{
        	gameLogic.switchToDisplayable(this);
        }

        try {

            // A failure to stop music is only printed, so the screen change still goes ahead.
            SoundPlayer.MidiPlayer.stop();

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (prepareScreen!=null){
        	prepareScreen.clearResources();
        	prepareScreen=null;
        }
        // The prepare screen is released and collected before the battle screen is built, so the
        // two are not held at once.
        System.gc();
        battleScreen = new BattleScreen();
        battleScreen.reset();
        // screenState is set last, so run keeps treating the old state as current until the new
        // screen is ready.
        screenState = 1;
    }

    /**
     * Stops music, disposes of the battle screen and shows the list.
     */
    private void enterListScreen() {
    	if (BattleState.debugEnabled) System.out.println(" 结束战场 回到list");
    	screenState = 2;
        try {

            SoundPlayer.MidiPlayer.stop();

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (battleScreen != null) {
            battleScreen.dispose();
        	battleScreen=null;
        	System.gc();
        }
        switchDisplay(recordList);
    	// Ends the run loop after this frame. run then calls releaseResources only when standalone
    	// is false.
    	instance.running=false;
    }
    /**
     * Same steps as enterBattleScreen, but it builds and initializes a new prepare screen and sets
     * state 0.
     */
    private void enterPrepareScreen() {
        initRandomOrder();
        if (gameLogic==null){
        	switchDisplay(instance);
        }else{
        	gameLogic.switchToDisplayable(this);
        }

        try {

            SoundPlayer.MidiPlayer.stop();

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (battleScreen != null) {
        	battleScreen.dispose();
        	battleScreen=null;
        }
        System.gc();
      
        // init runs before screenState becomes 0, so render never sees a screen that is not ready.
        prepareScreen = new PrepareScreen();
        prepareScreen.init();
        screenState = 0;
 
    }

    /**
     * Draws tip number mark in white under a heading at y 0, with lines at y 20, 40 and 60. Key
     * words are drawn in red after the measured width of the text before them. Tips 8 and 9 share
     * one text, and any other value draws only the heading.
     */
    private static void drawPrepareHelp(int mark){
    	graphics.setColor(255, 255, 255);
		graphics.drawString("小提示:", 0, 0,Graphics.LEFT | Graphics.TOP);
		int[] posYs = new int[]{20,40,60};
		switch (mark){
		case 1:
			graphics.drawString("上方头像为房主", 0, posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.drawString("下方头像为房客", 0, posYs[1],Graphics.LEFT | Graphics.TOP);
		break;
		case 2:
			graphics.drawString("房主可以通过", 0, posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.setColor(255, 0, 0);
			graphics.drawString("'战场选择'", 0, posYs[1],Graphics.LEFT | Graphics.TOP);
			graphics.setColor(255, 255, 255);
			graphics.drawString("来选择战场", 0, posYs[2],Graphics.LEFT | Graphics.TOP);
		break;
		case 3:
			graphics.drawString("选定战场后", 0, posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.drawString("两方才可以通过", 0, posYs[1],Graphics.LEFT | Graphics.TOP);
			graphics.setColor(255, 0, 0);
			graphics.drawString("'准备战斗'", 0, posYs[2],Graphics.LEFT | Graphics.TOP);
			graphics.setColor(255, 255, 255);
			graphics.drawString("进入游戏", Font.getDefaultFont().stringWidth("'准备战斗'"), posYs[2],Graphics.LEFT | Graphics.TOP);
		break;
		case 4:
			
			graphics.drawString("攻击需要弹药", 0, posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.drawString("通过", 0, posYs[1],Graphics.LEFT | Graphics.TOP);
			graphics.setColor(255, 0, 0);
			graphics.drawString("'配给弹药'", Font.getDefaultFont().stringWidth("通过"), posYs[1],Graphics.LEFT | Graphics.TOP);
			graphics.setColor(255, 255, 255);
			graphics.drawString("携带弹药上战场",0,posYs[2],Graphics.LEFT | Graphics.TOP);
		break;
		case 5:
			
			graphics.drawString("按", 0, posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.setColor(255, 0, 0);
			graphics.drawString("数字键0", Font.getDefaultFont().stringWidth("按"), posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.setColor(255, 255, 255);
			graphics.drawString("进入聊天界面",0,posYs[1],Graphics.LEFT | Graphics.TOP);
		break;
		case 6:
			graphics.drawString("在头像右方显示", 0, posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.drawString("我方与对方携带", 0, posYs[1],Graphics.LEFT | Graphics.TOP);
			graphics.drawString("上战场弹药数量",0,posYs[2],Graphics.LEFT | Graphics.TOP);
	
		break;
		case 7:
			graphics.drawString("玩家通过", 0, posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.setColor(255, 0, 0);
			graphics.drawString("'排兵布阵'", Font.getDefaultFont().stringWidth("玩家通过"), posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.setColor(255, 255, 255);
			graphics.drawString("中的战略物资调整",0,posYs[1],Graphics.LEFT | Graphics.TOP);
			graphics.drawString("安排上战场的部队", 0, posYs[2],Graphics.LEFT | Graphics.TOP);
		break;
		case 8:
		case 9:
			graphics.drawString("在排兵布阵的界面", 0, posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.drawString("按下游戏键中键",0,posYs[1],Graphics.LEFT | Graphics.TOP);
			graphics.drawString("进入兵种的说明",0,posYs[2],Graphics.LEFT | Graphics.TOP);
		break;
		default:break;
		}
    	
    }
    
    /**
     * Draws tip number mark like drawPrepareHelp. Some tips include one fifth of tipImage, which
     * holds five icons side by side. Each is shown by clipping to one icon's width and shifting
     * the image left by k icon widths.
     */
    private static void drawBattleHelp(int mark) {

		graphics.setColor(255, 255, 255);
		graphics.drawString("小提示:", 0, 0,Graphics.LEFT | Graphics.TOP);
		int[] posYs = new int[]{20,40,60};
		switch (mark){

		case 1:
			graphics.drawString("部队行动要消耗燃料", 0, posYs[0],Graphics.LEFT | Graphics.TOP);
			int width=Font.getDefaultFont().stringWidth("部队行动要消耗燃料");
			// With a 100-wide tipImage each icon is 20 wide. The image is drawn 60 pixels left of
			// the clip, so columns 60..79, the fourth icon, show right after the text. The clip is
			// then restored to the whole view.
			graphics.setClip(width,0+ posYs[0],tipImage.getWidth()/5,tipImage.getHeight());
			graphics.drawImage(tipImage,width-(tipImage.getWidth()/5)*3,0+ posYs[0],Graphics.TOP|Graphics.LEFT);
			graphics.setClip(0, 0, viewWidth, viewHeight);
		break;
		case 2:
			// The fifth icon is shown at x 0, and the text starts one icon width to its right.
			graphics.setClip(0,0+ posYs[0],tipImage.getWidth()/5,tipImage.getHeight());
			graphics.drawImage(tipImage,0-(tipImage.getWidth()/5)*4,0+ posYs[0],Graphics.TOP|Graphics.LEFT);
			graphics.setClip(0, 0, viewWidth, viewHeight);
			graphics.drawString("显示部队行动", tipImage.getWidth()/5, 0+ posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.drawString("需要消耗的燃料", 0, 0+ posYs[1],Graphics.LEFT | Graphics.TOP);
		break;
		case 3:
			width=Font.getDefaultFont().stringWidth("可以为其它部队");
			graphics.setClip(width,0+ posYs[0],tipImage.getWidth()/5,tipImage.getHeight());
			graphics.drawImage(tipImage,width,0+ posYs[0],Graphics.TOP|Graphics.LEFT);
			graphics.setClip(0, 0, viewWidth, viewHeight);
			graphics.drawString("运输车和总部", 0, posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.drawString("可以为其它部队",0,posYs[1],Graphics.LEFT | Graphics.TOP);
			graphics.drawString("补给弹药",0,posYs[2],Graphics.LEFT | Graphics.TOP);
		break;
		case 4:
			width=Font.getDefaultFont().stringWidth("占领的城市");
			graphics.setClip( width,0+ posYs[1],tipImage.getWidth()/5,
					tipImage.getHeight());
			graphics.drawImage(tipImage,width-(tipImage.getWidth()/5)*1,
					0+ posYs[1],Graphics.TOP|Graphics.LEFT);
			graphics.setClip(0, 0, viewWidth, viewHeight);
			graphics.drawString("部队停留在被步兵", 0, 0+posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.drawString("占领的城市", 0, 0+posYs[1],Graphics.LEFT | Graphics.TOP);
			graphics.drawString("回合切换后回复生命",0,0+posYs[2]+10,Graphics.LEFT | Graphics.TOP);
			
		break;
		case 5:
			width=Font.getDefaultFont().stringWidth("步兵占领工厂");
			graphics.setClip( width,0+ posYs[0],tipImage.getWidth()/5,
					tipImage.getHeight());
			graphics.drawImage(tipImage,width-(tipImage.getWidth()/5)*2,
					0+ posYs[0],Graphics.TOP|Graphics.LEFT);
			graphics.setClip(0, 0, viewWidth, viewHeight);
			graphics.drawString("步兵占领工厂", 0, posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.drawString("越多", width+tipImage.getWidth()/5, posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.drawString("每回合可以回复", 0, posYs[1],Graphics.LEFT | Graphics.TOP);
			graphics.drawString("的燃料数量越多",0,posYs[2],Graphics.LEFT | Graphics.TOP);
		
		break;
		case 6:
			graphics.drawString("部队停留在森林里", 0, 0+posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.drawString("可以自动隐藏", 0, 0+posYs[1],Graphics.LEFT | Graphics.TOP);
			
		break;
		case 7:
			graphics.drawString("按", 0, posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.setColor(255, 0, 0);
			graphics.drawString("'*'键", Font.getDefaultFont().stringWidth("按"), posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.setColor(255, 255, 255);
			graphics.drawString("快速购买弹药", 0, posYs[1],Graphics.LEFT | Graphics.TOP);
			graphics.drawString("并带上战场",0,posYs[2],Graphics.LEFT | Graphics.TOP);
		break;
		case 8:
			graphics.drawString("按", 0, posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.setColor(255, 0, 0);
			graphics.drawString("'右软键'", Font.getDefaultFont().stringWidth("按"), posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.setColor(255, 255, 255);
			graphics.drawString("可以结束我方", 0, posYs[1],Graphics.LEFT | Graphics.TOP);
			graphics.drawString("本回合操作",0,posYs[2],Graphics.LEFT | Graphics.TOP);
		break;
		case 9:
			graphics.drawString("按", 0, posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.setColor(255, 0, 0);
			graphics.drawString("'#'键", Font.getDefaultFont().stringWidth("按"), posYs[0],Graphics.LEFT | Graphics.TOP);
			graphics.setColor(255, 255, 255);
			graphics.drawString("可以进入", 0, posYs[1],Graphics.LEFT | Graphics.TOP);
			graphics.drawString("快速聊天界面",0,posYs[2],Graphics.LEFT | Graphics.TOP);
		break;
		default:break;
		}
		
	}

	/**
	 * Runs after the loop ends on the networked path. It drops static screens, images and
	 * references and releases BattleState so they can be collected.
	 */
	private void releaseResources() {
		gameLogic=null;
		instance=null;
		chatForm=null;
		overlayImage=null;
		if (prepareScreen!=null) {
			prepareScreen.cleanup();
			prepareScreen=null;
		}
		if (battleScreen!=null){
			battleScreen.releaseResources();
			battleScreen=null;
		}
		PrepareScreen.xingIcon=null;
		PrepareScreen.gangIcon=null;
		if(PrepareScreen.levelBadgeImages!=null){
			for (int ii=0;ii<3;ii++)      PrepareScreen.levelBadgeImages[ii]=null;
			PrepareScreen.levelBadgeImages=null;
		}
		PrepareScreen.cursorXImage=null;
		PrepareScreen.cursorYImage=null;
		try {

			SoundPlayer.MidiPlayer.stop();

		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		BattleState.release();
		System.gc();

	}

	/**
	 * Draws the current screen, then resets the clip and draws errorText in red at the bottom
	 * left; anchor 20 is LEFT | TOP.
	 */
	private void render() {
        switch (screenState) {
        case 0:
            if (prepareScreen != null) {
                debugStage = "pScreen.render(g)";
                prepareScreen.render(graphics);
            }
            else {
                if (BattleState.debugEnabled) System.out.println("pScreen is null");
            }

            break;
        case 1:
            if (battleScreen != null) {
                debugStage = "bScreen.render(g)";
                battleScreen.paint(graphics);
            }
            else {
                if (BattleState.debugEnabled) System.out.println("bScreen is null");
            }
            break;
       
        default:
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.setColor(255, 0, 0);
        // errorText starts as an empty string, so normally nothing shows.
        if (errorText != null) {
            graphics.drawString(errorText, 0, getHeight() -
                                                       Font.getDefaultFont().
                                                       getHeight(),
                                                       20);
        }
    }

    /**
     * Draws a loading frame: a tip, a framed progress bar 50 pixels below center with spinValue
     * cells, statusText above the bar and the version at the bottom right. It is static so that
     * code driving a locked screen can call it between frames.
     */
    public static void renderFrame(int spinValue) {
        RedWarCanvas.graphics.setColor(0, 0, 0);
        RedWarCanvas.graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        //show help screen!!
        if(screenState==0){
        	// The tip changes every two steps; for example, spinValue 5 gives 5 / 2 = 2 and shows
        	// randomOrder[2].
        	drawPrepareHelp( randomOrder[ (spinValue / 2) % randomOrder.length]);
        }else{
        	drawBattleHelp( randomOrder[ (spinValue / 2) % randomOrder.length]);
        }
        
		// Bar frame layers are drawn outermost first, each one pixel further in.
		for (int i = 0; i < panelColors.length; i++) {
			RedWarCanvas.graphics.setColor(panelColors[i]);
            RedWarCanvas.graphics.fillRect(panelX + i,
					panelY + i + 50,
					panelWidths[i],
					panelHeights[i]);
        }
        RedWarCanvas.graphics.setColor(10205627);
       	// Cell ii starts at panelX + 3 + 13·ii. On the 176-wide example, cell 0 spans x 16..27 and
       	// cell 1 spans 29..40.
       	for (int ii = 0; ii < spinValue; ii++) {
           	RedWarCanvas.graphics.fillRect(panelX + 3 + ii * ( (barWidth + 1)),
					   panelY + 3 + 50,
					   barWidth,
                                       barHeight);
        }
        RedWarCanvas.graphics.setFont(defaultFont);
        // statusText is centered on the view, 9 pixels plus one font height above the bar's top.
        RedWarCanvas.graphics.drawString(statusText, (viewWidth/
                                        2),
                                       (panelY - defaultFont.getHeight() - 9 + 50),
                                           (Graphics.HCENTER | Graphics.TOP));
        RedWarCanvas.graphics.drawString(versionText, viewWidth, viewHeight,
                                                (Graphics.RIGHT | Graphics.BOTTOM));
        // The flush goes through instance because the method is static; after releaseResources
        // clears instance, nothing is flushed.
        if (instance != null) instance.flushGraphics();
    }

}

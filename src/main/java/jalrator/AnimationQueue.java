/*
 * Records battle events as string-valued Hashtables in one Vector and replays them in order. The
 * add methods only append entries; playNext takes the entry at playIndex, starts the matching unit
 * animation, board change or view dialog, and leaves playing true until onAnimationEnd clears it.
 * The occupy, load and unload branches finish at once by calling onAnimationEnd themselves. start
 * must run before any add method, because it creates the Vector. statsStart and playIndex bound
 * the entries of the current action: when a standby entry plays on the local turn, those entries
 * are folded into a single packet sent through comm.
 */
package jalrator;

import com.si.mng.communication.mobile.MobilePacket;
import com.si.mng.gamelogic.Communicator;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Queues battle events as Hashtables with string values keyed by typeKey and plays them one at a
 * time through playNext. When the local side is acting (myTurn, not paused), it folds each
 * finished action into one network message.
 */
public final class AnimationQueue {

    /**
     * Screen that draws the map and shows dialogs; playNext also reads and writes its
     * waitOnTurnEnd, dialogShown, lastUnitId and pendingMessages. detachView sets it to null.
     */
    private BattleScreen view;

    /**
     * Copied from RedWarGameLogic.comm in start; every send method asks it for a fresh packet and
     * builds none while it is null.
     */
    private Communicator comm;

    /**
     * Played entries are never removed by playNext, so the entries from statsStart to playIndex -
     * 1 are still there for folding. Entries are removed only at the tail (addAmbush,
     * removeMessage) or at a found move index during a round switch.
     */
    private Vector animations;
    /**
     * Cursor view given by setPlayer; its mode is set to wait when an entry starts and to idle or
     * open-menu when it ends.
     */
    private MapCursorView player;

    /**
     * Index of the first entry not yet folded into a sent message; it moves up to playIndex after
     * each standby, round switch and load entry.
     */
    private int statsStart;
    /**
     * Index of the next entry to play; when it equals the queue size, playNext returns without
     * doing anything.
     */
    private int playIndex;

    /**
     * Number of onAnimationEnd calls still expected before playing is cleared; only used while
     * holding is true.
     */
    private int holdCount;
    private boolean holding;
    /**
     * Set by playNext and cleared by onAnimationEnd, so callers can poll it to learn when to play
     * the next entry.
     */
    public boolean playing;

    /**
     * Type of the entry playNext took last; removeMessage drops the tail entry only while this is
     * moveType.
     */
    private String currentType;

    /**
     * Set when a round-switch entry is queued and cleared when it plays, so at most one round
     * switch waits in the queue at a time.
     */
    private boolean roundSwitched;

    /**
     * Every entry stores its type under this key. The *Type constants are values for it, and the
     * other *Key constants name extra fields; supplyKey is used as a type value.
     */
    private final String typeKey = "动画类型";
    private final String moveType = "移动";
    private final String standbyType = "待命";
    private final String attackType = "攻击";
    private final String singleHurtType = "单体受伤";
    private final String groupHurtType = "群体受伤";
    private final String hurtKey = "受伤的单位";
    private final String lostHpKey = "损失的血量";
    private final String roundSwitchType = "回合切换";
    private final String occupyType = "占领";
    private final String occupyColorKey = "占领者颜色";
    private final String loadType = "装载";
    private final String unloadType = "卸载";
    private final String supplyKey = "补给";
    private final String ambushType = "埋伏";
    private final String ambushKey = "中埋伏的单位";
    private final String winType = "游戏胜利";
    private final String loseType = "游戏失败";
    private final String drawType = "和局";
    private final String drawRequestType = "求和请求";
    private final String drawReplyType = "求和反馈";
    private final String introType = "开始说明";
    /**
     * No add method in this class queues quickBuyAmmoType, chatType or addFriendType, but playNext
     * still sends each one to its view dialog.
     */
    private final String quickBuyAmmoType = "快捷购买弹药";
    private final String errorType = "逻辑异常";
    private final String chatType = "快速聊天";
    private final String addFriendType = "添加好友";
    private final String noticeType = "公告";
    private final String showChatType = "显示快速聊天";
    private final String noticeKey = "公告内容";
    private final String chatKey = "快速聊天内容";
    private final String saveReplayType = "保存录像提示";
    private final String overwriteType = "覆盖记录提示";
    private final String ammoFeedbackType = "购买弹药反馈";
    private final String ammoFeedbackKey = "购买弹药反馈";

    /**
     * Only stores the view; the queue is created later by start.
     */
    public AnimationQueue(BattleScreen view) {
        this.view = view;
    }

    /**
     * Empties and drops the queue and cursor but keeps view; detachView clears that separately.
     * Queuing again needs start first.
     */
    public final void dispose() {
        comm = null;
        animations.removeAllElements();
        animations = null;
        player = null;
        currentType = null;
    }

    /**
     * Resets all playback state for a new battle. comm is read only here, so a later change to
     * RedWarGameLogic.comm has no effect until start runs again.
     */
    public final void start() {
        comm = RedWarGameLogic.comm;

        animations = new Vector();
        playIndex = 0;
        currentType = null;
        statsStart = 0;

        playing = false;
        holding = false;
        holdCount = 0;

        roundSwitched = false;
    }

    /**
     * pathStr must already be in the encoded form the Vector overload builds, one "(x$y)" group
     * per step, because playNext parses it back.
     */
    public final void addMove(String unitKey, String pathStr) {
        if (BattleState.debugEnabled)
            System.out.println("添加移动动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, moveType);
        file.put("要移动的单位", unitKey);
        file.put("移动路径", pathStr);

        animations.addElement(file);
    }

    /**
     * Encodes each PathStep as "(" cellX "$" cellY ")". For example, steps (3,4) and (3,5) give
     * "(3$4)(3$5)". An empty Vector gives an empty string, which playNext turns into an empty
     * path.
     */
    public final void addMove(String unitKey, Vector path) {
        if (BattleState.debugEnabled)
            System.out.println("添加移动动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, moveType);
        file.put("要移动的单位", unitKey);

        StringBuffer pathBuffer = new StringBuffer();
        int pathLength = path.size();
        for (int i = 0; i < pathLength; i++) {
            PathStep step = (PathStep) path.elementAt(i);
            pathBuffer.append("(" + step.cellX + "$" + step.cellY + ")");
        }
        file.put("移动路径", pathBuffer.toString());

        animations.addElement(file);
    }

    // 连续播放多个动画时，等全部结束后才算播放完毕
    private void hold(int times) {
        // Only the group-hurt branch calls this, with the number of targets it damaged, so playing
        // stays true until that many animation ends have been reported.
        holding = true;
        holdCount = times;
    }

    public final void addRoundSwitch(String avgTurnTime) {
        // A second call before the queued round switch has played is ignored. avgTurnTime is
        // stored as given and is later passed to sendRoundTurnMessage on the local turn.
        if (!roundSwitched) {
            roundSwitched = true;
            if (BattleState.debugEnabled)
                System.out.println("添加回合切换动画");
            Hashtable file = new Hashtable();
            file.put(typeKey, roundSwitchType);
            file.put("本回合所花时间", avgTurnTime);

            animations.addElement(file);
        }
    }

    public final void addError(String errMsg) {
        // Played through view.showForcedExit with the stored description.
        if (BattleState.debugEnabled)
            System.out.println("添加逻辑异常动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, errorType);
        file.put("异常描述", errMsg);

        animations.addElement(file);
    }

    public final void addStandby(String unitKey) {
        // A standby entry closes an action: when it plays on the local turn, it triggers the
        // folding of the entries before it into one outgoing packet.
        if (BattleState.debugEnabled)
            System.out.println("添加" + unitKey + standbyType + "动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, standbyType);
        file.put("待命目标", unitKey);

        animations.addElement(file);
    }

    public final void addAttack(String attackerKey, int destX, int destY) {
        // The target cell is stored as decimal text. When it plays, the attacker faces direction 1
        // if targetX is greater than its current cell X, and direction 0 otherwise.
        if (BattleState.debugEnabled)
            System.out.println("添加" + attackerKey + attackType + "动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, attackType);
        file.put("发动攻击的单位", attackerKey);
        file.put("攻击目标X坐标", destX + "");
        file.put("攻击目标Y坐标", destY + "");

        animations.addElement(file);
    }

    /**
     * This queues the damage entry, not the attack; addAttack queues the attack itself. The
     * loss is stored as decimal text.
     */
    public final void addHurt(String targetKey, int lostHp) {
        if (BattleState.debugEnabled)
            System.out.println("添加" + targetKey + "受伤动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, singleHurtType);
        file.put(hurtKey, targetKey);
        file.put(lostHpKey, "" + lostHp);

        animations.addElement(file);
    }

    public final void addGroupHurt(String[] targetKeys,
            int[] lostHps) {
        if (BattleState.debugEnabled)
            System.out.println("添加群体受伤动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, groupHurtType);
        StringBuffer targetsKey = new StringBuffer(), lostHp = new StringBuffer();
        int targetLength = targetKeys.length;
        for (int i = 0; i < targetLength; i++) {
            targetsKey.append(targetKeys[i]);
            targetsKey.append(":");
            lostHp.append(lostHps[i]);
            lostHp.append(":");
        }
        file.put(hurtKey, targetsKey.toString());
        file.put(lostHpKey, lostHp.toString());

        animations.addElement(file);
    }

    public final void addGroupHurt(String targetsKey, String lostHps) {
        // Takes both lists already joined in the colon-terminated form of the array overload and
        // stores them unchanged.
        if (BattleState.debugEnabled)
            System.out.println("添加群体受伤动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, groupHurtType);
        file.put(hurtKey, targetsKey.toString());
        file.put(lostHpKey, lostHps.toString());

        animations.addElement(file);
    }

    public final void addOccupy(int side, int destX, int destY) {
        // side is stored as text; in playNext, side 0 picks one column of the level table and any
        // other value picks the other.
        if (BattleState.debugEnabled)
            System.out.println("添加占领" + destX + "_" + destY + "动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, occupyType);
        file.put(occupyColorKey, side + "");
        file.put("占领目标X坐标", destX + "");
        file.put("占领目标Y坐标", destY + "");

        animations.addElement(file);
    }

    public final void addLoadMsg(String hoverUnitKey, String carrierKey) {
        // When this entry plays, the move path is read from the entry directly before it, so the
        // mover's move entry is expected to be queued just ahead of this one.
        if (BattleState.debugEnabled)
            System.out.println("添加" + hoverUnitKey + "装载到" + carrierKey + "动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, loadType);
        file.put("要移动的单位", hoverUnitKey);
        file.put("运兵车", carrierKey);

        animations.addElement(file);
    }

    public final void addUnload(String carrierKey, int destX, int destY) {
        // When played, the unit stacked in the carrier is placed at (destX, destY) and the carrier
        // goes idle.
        if (BattleState.debugEnabled)
            System.out.println("添加" + carrierKey + "卸载到" + destX + "_" + destY + "动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, unloadType);
        file.put("运兵车", carrierKey);
        file.put("卸载的目标位置X", destX + "");
        file.put("卸载的目标位置Y", destY + "");

        animations.addElement(file);
    }

    // 用截断后的路径替换最后一条移动动画，再加入埋伏动画
    public final void addAmbush(String unitKey, Vector ambushPath) {
        // When the queue is empty, nothing is queued at all. Otherwise the tail entry is removed
        // whatever its type, so callers rely on it being this unit's move.
        if (!animations.isEmpty()) {
            animations.removeElementAt(animations.size() - 1);
            addMove(unitKey, ambushPath);
            if (BattleState.debugEnabled)
                System.out.println("添加" + unitKey + ambushType + "动画");
            Hashtable file = new Hashtable();
            file.put(typeKey, ambushType);
            file.put(ambushKey, unitKey);

            animations.addElement(file);
        }
    }

    public final void addSupply(String targetKey, String yeild) {
        // The entry's type value is supplyKey. The amount is kept as given and parsed as an int
        // when the entry plays.
        if (BattleState.debugEnabled)
            System.out.println("添加" + targetKey + "补给动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, supplyKey);
        file.put("补给目标", targetKey);
        file.put("补给数量", yeild);

        animations.addElement(file);
    }

    public final void addWin(String reason, String ammoEarned, String scoreStr) {
        // playNext passes these to view.showWin in the order ammo, reason, score, which differs
        // from the parameter order.
        if (BattleState.debugEnabled)
            System.out.println("添加胜利动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, winType);
        file.put("原因", reason);
        file.put("所得弹药数", ammoEarned);
        file.put("得分", scoreStr);

        animations.addElement(file);
    }

    public final void addLose(String reason, String ammoLost, String scoreStr) {
        // As with addWin, view.showLose receives ammoLost first, then reason, then score.
        if (BattleState.debugEnabled)
            System.out.println("添加失败动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, loseType);
        file.put("原因", reason);
        file.put("所失弹药数", ammoLost);
        file.put("得分", scoreStr);

        animations.addElement(file);
    }

    public final void addDraw(String ammoUsed) {
        // Played through view.showDrawResult with the ammo text.
        if (BattleState.debugEnabled)
            System.out.println("添加和局动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, drawType);
        file.put("消耗的弹药数", ammoUsed);

        animations.addElement(file);
    }

    public final void addDrawRequest() {
        // Carries only its type; playing it opens view.showPeaceRequest.
        if (BattleState.debugEnabled)
            System.out.println("添加求和请求动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, drawRequestType);

        animations.addElement(file);
    }

    public final void addDrawReply(String reply) {
        // reply is passed unchanged to view.showPeaceReply.
        if (BattleState.debugEnabled)
            System.out.println("添加求和反馈动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, drawReplyType);
        file.put("求和反馈", reply);

        animations.addElement(file);
    }

    public final void addIntro() {
        // Carries only its type; playing it calls view.showTurnInfo.
        if (BattleState.debugEnabled)
            System.out.println("添加开始说明动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, introType);

        animations.addElement(file);
    }

    public final void addAmmoFeedback(String msg) {
        // msg is shown through view.showAmmoFeedback.
        if(BattleState.debugEnabled)
            System.out.println("添加快捷购买弹药反馈动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, ammoFeedbackType);
        file.put(ammoFeedbackKey,msg);

        animations.addElement(file);
    }

    public final void addNotice(String message) {
        // The notice text is shown through view.showError.
        if(BattleState.debugEnabled)
            System.out.println("添加公告动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, noticeType);
        file.put(noticeKey, message);

        animations.addElement(file);
    }

    public final void addShowChat(String message) {
        // The chat text is shown through view.showChatMessage.
        if(BattleState.debugEnabled)
            System.out.println("添显示快捷聊天动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, showChatType);
        file.put(chatKey, message);

        animations.addElement(file);
    }

    public final void addSaveReplay() {
        // Playing it calls view.askSave; addOverwriteNotice below works the same way with
        // askOverwrite.
        if(BattleState.debugEnabled)
            System.out.println("添加保存游戏动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, saveReplayType);

        animations.addElement(file);
    }

    public final void addOverwriteNotice() {
        if(BattleState.debugEnabled)
            System.out.println("添加覆盖记录动画");
        Hashtable file = new Hashtable();
        file.put(typeKey, overwriteType);

        animations.addElement(file);
    }

    public final void onAnimationEnd() {
        if(BattleState.debugEnabled)
            System.out.println("动画播放结束");
        // With a hold active, playing clears only when the count reaches zero. For three
        // group-hurt targets, three calls take holdCount 3, 2, 1, 0, and only the third clears
        // playing. The cursor mode below is still reset on every call.
        if(holding){
            holdCount--;
            if(holdCount==0){
                holding = false;
                playing = false;
            }
        }else
            playing = false;

        // On myTurn and not paused, the cursor goes idle unless its screenState is 11. In every
        // other case the view's waitOnTurnEnd decides: when set, the cursor waits for confirm,
        // otherwise it goes idle.
        if (!BattleState.paused) {
            if (BattleState.myTurn) {
                if (player != null) {
                    if(player.screenState!=11)
                        player.setModeIdle();
                }
            }else {
                if (view.waitOnTurnEnd) {
                    if (player != null)
                        player.setModeOpenMenu();
                } else {
                    if (player != null)
                        player.setModeIdle();
                }
            }
        } else {
            if (view.waitOnTurnEnd) {
                if (player != null)
                    player.setModeOpenMenu();
            } else {
                if (player != null)
                    player.setModeIdle();
            }
        }
    }

    public final void removeMessage(String unitKey) {
        // The unit is put back on the map on every call, even when no entry is dropped; the key is
        // expected to be in unitsByName.
        Unit unit = (Unit) BattleState.unitsByName.get(unitKey);
        unit.placeOnMap();
        // This applies only while a move is the current entry: the last queued entry is dropped
        // and playIndex steps back by one. currentType is then read from the entry now last in
        // the queue.
        if (!animations.isEmpty() && currentType != null && currentType.equals(moveType)) {
            if(BattleState.debugEnabled)
                System.out.println("删除消息");
            animations.removeElementAt(animations.size() - 1);
            playIndex--;
            currentType = animations.isEmpty() ? null
                    : (String) ((Hashtable) animations.lastElement()).get(typeKey);
        }
    }

    public final void detachView() {
        // Later calls that use view fail once it is cleared, so this belongs after playback has
        // stopped.
        view = null;
    }

    public final void playNext() {
        // Returns without change once the queue is drained or disposed. Otherwise the cursor is
        // put into wait mode, unless its screenState is 11, and any open dialog is closed first.
        if((animations == null) || (animations.size() <= playIndex))
            return;
        if(player!=null){
            if(player.screenState!=11)
                player.setModeWait();
        }
        if (view.dialogShown)
            view.closeDialog();
        playing = true;
        // playIndex is advanced before dispatch, so in the branches below, playIndex - 1 is the
        // entry now playing; the load and round-switch look-backs count from that.
        Hashtable file = (Hashtable) animations.elementAt(playIndex++);
        currentType = (String) file.get(typeKey);
        if (BattleState.debugEnabled)
            System.out.println("播放" + currentType + "动画");
        if (currentType.equals(moveType)) {
            // Rebuilds the path Vector from the "(x$y)" text written by addMove.
            String unitKey = (String) file.get("要移动的单位");
            String pathStr = (String) file.get("移动路径");
            Vector path = new Vector();

            PathStep step = null;

            int strLength = pathStr.length();
            StringBuffer sub = new StringBuffer();
            // '(' starts a new step with all fields at -1, other characters build up in sub, '$'
            // ends cellX and ')' ends cellY and appends the step. For example, "(3$4)(3$5)" yields
            // (3,4) then (3,5).
            for (int i = 0; i < strLength; i++) {
                if (pathStr.charAt(i) == '(')
                    step = new PathStep(-1, -1, -1);
                else if (pathStr.charAt(i) == '$') {
                    step.cellX = Integer.parseInt(sub.toString());
                    sub.delete(0, sub.length());
                } else if (pathStr.charAt(i) == ')') {
                    step.cellY = Integer.parseInt(sub.toString());
                    sub.delete(0, sub.length());
                    if (BattleState.debugEnabled)
                        System.out.println("移动路径_" + (path.size() + 1) + ":" + step.cellX + "," + step.cellY);
                    path.addElement(step);
                } else
                    sub.append(pathStr.charAt(i));
            }
            Unit unit = (Unit) BattleState.unitsByName.get(unitKey);

            // Starts the unit's walk; playing stays true until onAnimationEnd is called.
            unit.startMove(path);
        } else if (currentType.equals(standbyType)) {
            String unitKey = (String) file.get("待命目标");
            if (BattleState.myTurn) {
                // The standby unit is recorded on the view only on myTurn.
                view.lastUnitId = unitKey;
            }

            Unit unit = (Unit) BattleState.unitsByName.get(unitKey);
            // whiteTurn decides which side's fuel pays the cost, not the colour of the unit.
            if (BattleState.whiteTurn) {
                // The unit's fuelCost is subtracted from the fuel of the side whose turn it is.
                BattleState.whiteFuel -= unit.fuelCost;
            } else {
                BattleState.blackFuel -= unit.fuelCost;
            }
            unit.standBy();
            // Only a unit still alive updates reachability. markReachable gets 1 when the unit key
            // starts with '黑' and 0 otherwise, and then the map buffer is redrawn and visibility
            // refreshed.
            if (!unit.dead) {
                BattleState.markReachable(unit.key.charAt(0) == '黑' ? 1 : 0);
                view.redrawMapBuffer();
                Unit.updateVisibility();
            }
            player.reset();

            if(BattleState.myTurn && !BattleState.paused){
                // 汇总本次行动的各段动画，合成一条消息发送
                String actionType = null;
                String targetKey = null, moveStr = null, destXStr = null,
                        destYStr = null, lostHpStr = null, backHpStr = null;
                if (BattleState.debugEnabled)
                    System.out.println("开始统计");
                // Walks the entries of the action from statsStart up to and including this
                // standby. For move, attack, hurt, hurt, standby: the move sets "移动+待命", the
                // attack makes it "移动+攻击", the first hurt records target and damage, the second
                // records counter damage and makes it "移动+攻击+反击", and the standby sends
                // sendMoveAttackCounterMessage.
                for (int i = statsStart; i < playIndex; i++) {
                    file = (Hashtable) animations.elementAt(i);
                    String entryType = (String) file.get(typeKey);
                    if (BattleState.debugEnabled)
                        System.out.println(entryType + "动画");
                    if (entryType.equals(standbyType)) {
                        // actionType still null means the standby came alone, so a plain standby
                        // packet is sent; any other value picks the sender that matches the folded
                        // combination.
                        unitKey = (String) file.get("待命目标");
                        if (actionType == null) {
                            sendStandbyMessage(unitKey);
                        } else if (actionType.equals("移动+待命")) {
                            sendMoveStandbyMessage(unitKey, moveStr);
                        } else if (actionType.equals("攻击")) {
                            // An attack that recorded a hurt entry sends target and damage with
                            // the coordinates; without one, only the coordinates are sent.
                            if (targetKey != null) {
                                sendAttackMessage(unitKey, targetKey, lostHpStr,
                                                   destXStr + "", destYStr + "");
                            } else {
                                sendAttackMessage(unitKey, Integer.parseInt(destXStr), Integer
                                        .parseInt(destYStr));
                            }
                        } else if (actionType.equals("攻击+反击")) {
                            sendAttackCounterMessage(unitKey, targetKey, lostHpStr, backHpStr);
                        } else if (actionType.equals("移动+攻击")) {
                            if (targetKey != null) {
                                sendMoveAttackMessage(unitKey, moveStr, targetKey, lostHpStr,
                                        destXStr + "", destYStr + "");
                            } else {
                                sendMoveAttackCoordMessage(unitKey, moveStr, Integer.parseInt(destXStr),
                                        Integer.parseInt(destYStr));
                            }
                        } else if (actionType.equals("移动+攻击+反击")) {
                            sendMoveAttackCounterMessage(unitKey, moveStr, targetKey, lostHpStr, backHpStr);
                        } else if (actionType.equals("占领")) {
                            sendOccupyMessage(unitKey, Integer.parseInt(destXStr),
                                    Integer.parseInt(destYStr));
                        } else if (actionType.equals("移动+占领")) {
                            sendMoveOccupyMessage(unitKey, moveStr, Integer.parseInt(destXStr),
                                    Integer.parseInt(destYStr));
                        } else if (actionType.equals("卸载")) {
                            sendUnloadMessage(unitKey, destXStr, destYStr);
                        } else if (actionType.equals("移动+卸载")) {
                            sendMoveUnloadMessage(unitKey, moveStr, destXStr, destYStr);
                        } else if (actionType.equals("补给")) {
                            sendSupplyMessage(unitKey, targetKey, lostHpStr);
                        } else if (actionType.equals("移动+补给")) {
                            sendMoveSupplyMessage(unitKey, moveStr, targetKey, lostHpStr);
                        } else if (BattleState.debugEnabled) {
                            System.out.println("消息类型为：" + actionType);
                        }
                    } else if (entryType.equals(moveType)) {
                        // A move always sets the action to "移动+待命", whatever came before, and
                        // records the path text sent with the folded action.
                        unitKey = (String) file.get("要移动的单位");
                        moveStr = (String) file.get("移动路径");
                        actionType = "移动+待命";
                    } else if (entryType.equals(attackType)) {
                        // The coordinates are taken every time. Without an earlier action, the
                        // attacker becomes unitKey and the type becomes "攻击"; after a move it
                        // becomes "移动+攻击", and any other type is kept.
                        destXStr = (String) file.get("攻击目标X坐标");
                        destYStr = (String) file.get("攻击目标Y坐标");
                        if (actionType == null) {
                            unitKey = (String) file.get("发动攻击的单位");
                            actionType = "攻击";
                        } else if (actionType.equals("移动+待命")) {
                            actionType = "移动+攻击";
                        }
                    } else if (entryType.equals(singleHurtType)) {
                        // The first single hurt is the damage dealt to the target; a second is the
                        // counter damage. It raises the type to a counter form only from "攻击" or
                        // "移动+攻击".
                        if (targetKey == null) {
                            targetKey = (String) file.get(hurtKey);
                            lostHpStr = (String) file.get(lostHpKey);
                        } else {
                            backHpStr = (String) file.get(lostHpKey);
                            if (actionType.equals("攻击")) {
                                actionType = "攻击+反击";
                            } else if (actionType.equals("移动+攻击")) {
                                actionType = "移动+攻击+反击";
                            }
                        }
                    } else if (entryType.equals(groupHurtType)) {
                        // The joined group lists become the target and damage text, so the attack
                        // senders pass the colon-separated lists through unchanged.
                        targetKey = (String) file.get(hurtKey);
                        lostHpStr = (String) file.get(lostHpKey);
                    } else if (entryType.equals(occupyType)) {
                        // Occupy alone becomes "占领", and after a move "移动+占领"; the occupied cell
                        // is then taken as the destination.
                        if (actionType == null) {
                            actionType = "占领";
                        } else if (actionType.equals("移动+待命")) {
                            actionType = "移动+占领";
                        }
                        destXStr = (String) file.get("占领目标X坐标");
                        destYStr = (String) file.get("占领目标Y坐标");
                    } else if (entryType.equals(unloadType)) {
                        // Unload follows the same pattern as occupy, with its own destination
                        // fields.
                        if (actionType == null) {
                            actionType = "卸载";
                        } else if (actionType.equals("移动+待命")) {
                            actionType = "移动+卸载";
                        }
                        destXStr = (String) file.get("卸载的目标位置X");
                        destYStr = (String) file.get("卸载的目标位置Y");
                    } else if (entryType.equals(supplyKey)) {
                        // The supply amount is held in lostHpStr, which the supply senders send as
                        // the amount.
                        if (actionType == null) {
                            actionType = "补给";
                        } else if (actionType.equals("移动+待命")) {
                            actionType = "移动+补给";
                        }
                        targetKey = (String) file.get("补给目标");
                        lostHpStr = (String) file.get("补给数量");
                    } else if (entryType.equals(ambushType)) {
                        // The ambush keeps the action as move plus standby; moveStr already holds
                        // the shortened path that addAmbush queued in place of the full one.
                        actionType = "移动+待命";
                    }
                }
            } else if (view.waitOnTurnEnd) {
                // Off the local active turn nothing is sent, and the cursor opens its menu only
                // when the view waits for turn end.
                player.setModeOpenMenu();
            }
            // Marks the next entry as the start of the next action, whether or not a packet was
            // sent.
            statsStart = playIndex;
        } else if (currentType.equals(attackType)) {
            // Coordinates are parsed back from the decimal text addAttack stored.
            String attackerKey = (String) file.get("发动攻击的单位");
            int targetX = Integer.parseInt((String) file.get("攻击目标X坐标"));
            int targetY = Integer.parseInt((String) file.get("攻击目标Y坐标"));
            Unit attacker = (Unit) BattleState.unitsByName.get(attackerKey);
            attacker.direction = targetX > attacker.getCellX() ? 1 : 0;
            attacker.startAttack(targetX, targetY);
        } else if (currentType.equals(singleHurtType)) {
            // Applies the stored loss to one unit by key.
            String targetKey = (String) file.get(hurtKey);
            int lostHp = Integer.parseInt((String) file.get(lostHpKey));
            Unit target = (Unit) BattleState.unitsByName.get(targetKey);
            target.takeDamage(lostHp);
        } else if (currentType.equals(groupHurtType)) {
            // Walks both colon-terminated lists in step. "a:b:" and "3:5:" deal 3 to a and 5 to b
            // and end with count 2. An item without a trailing colon is not read.
            String targetsKey = (String) file.get(hurtKey), lostHpStr = (String) file.get(lostHpKey);
            int keyStart = 0, hpStart = 0;
            String targetKey;
            int lostHp = 0;
            int count = 0;
            while (targetsKey.indexOf(':', keyStart) != -1) {
                targetKey = targetsKey.substring(keyStart, targetsKey.indexOf(':', keyStart));
                lostHp = Integer.parseInt(lostHpStr.substring(hpStart, lostHpStr.indexOf(':', hpStart)));

                Unit target = (Unit) BattleState.unitsByName.get(targetKey);
                target.takeDamage(lostHp);
                keyStart = targetsKey.indexOf(':', keyStart) + 1;
                hpStart = lostHpStr.indexOf(':', hpStart) + 1;
                count++;
            }
            // Holds for one end report per damaged target, so playing stays true until all of them
            // have finished.
            hold(count);
        } else if (currentType.equals(roundSwitchType)) {
            // The stored time text is only used for the packet sent below.
            String avgTurnTime = (String) file.get("本回合所花时间");

            // Clearing the flag lets addRoundSwitch queue the next round switch.
            if (roundSwitched) {
                roundSwitched = false;
            }

            if(BattleState.myTurn && !BattleState.paused){
                // Searches back from the round-switch entry itself for the newest move, stopping
                // at a standby or load. With the tail standby, move(u), round switch, it finds the
                // move of u; with standby, round switch, it finds none.
                int moveIndex = -1;
                for (int i = playIndex - 1; i >= 0; i--) {
                    file = (Hashtable) animations.elementAt(i);
                    if (((String) file.get(typeKey)).equals(moveType)) {
                        moveIndex = i;
                        break;
                    } else if (((String) file.get(typeKey)).equals(standbyType)
                            || ((String) file.get(typeKey)).equals(loadType)) {
                        break;
                    }
                }

                // A move found here was never followed by a standby or load, so it is rolled back:
                // the unit is placed on the map, the cursor goes to the unit's destination and the
                // move entry is dropped; the cursor view leaves the command it was in.
                if (moveIndex >= 0) {
                    // currentType is the round-switch type here, so removeMessage only puts the
                    // unit back on the map; the entry itself is removed a few lines below.
                    file = (Hashtable) animations.elementAt(moveIndex);
                    removeMessage((String) file.get("要移动的单位"));
                    MapCursorView.cursorX = ((Unit) BattleState.unitsByName.get((String) file
                            .get("要移动的单位"))).destX;
                    MapCursorView.cursorY = ((Unit) BattleState.unitsByName.get((String) file
                            .get("要移动的单位"))).destY;
                    player.reset(); player.updateSelection();
                    // Removing an entry before the current one shifts the rest left by one, so
                    // playIndex is lowered to keep pointing just past the round switch.
                    animations.removeElementAt(moveIndex);
                    playIndex--;
                }

                // Sent only on the local active turn, after any rollback, so the peer never gets
                // the dropped move.
                sendRoundTurnMessage(avgTurnTime);
            }

            view.changeTurn();
            // The next turn starts folding from the entry after the round switch.
            statsStart = playIndex;
        } else if (currentType.equals(occupyType)) {
            int destX = Integer.parseInt((String) file.get("占领目标X坐标"));
            int destY = Integer.parseInt((String) file.get("占领目标Y坐标"));
            int side = Integer.parseInt((String) file
                    .get(occupyColorKey));
            // mapTiles is indexed [y][x]. The tile is compared with columns of levelTable for
            // selectedSide, and each branch swaps it for another column of the same row. Tiles
            // already in columns 10 to 13 flip without regard to side. whiteFactories changes by
            // one exactly when a tile enters or leaves column 12, and blackFactories exactly when
            // one enters or leaves column 13.
            if (BattleState.mapTiles[destY][destX] == MapData.levelTable[BattleState.selectedSide][6]) {
                if (side == 0) {
                    BattleState.mapTiles[destY][destX] = MapData.levelTable[BattleState.selectedSide][10];
                } else {
                    BattleState.mapTiles[destY][destX] = MapData.levelTable[BattleState.selectedSide][11];
                }
            } else if (BattleState.mapTiles[destY][destX] == MapData.levelTable[BattleState.selectedSide][7]) {
                if (side == 0) {
                    BattleState.mapTiles[destY][destX] = MapData.levelTable[BattleState.selectedSide][12];
                    BattleState.whiteFactories++;
                } else {
                    BattleState.mapTiles[destY][destX] = MapData.levelTable[BattleState.selectedSide][13];
                    BattleState.blackFactories++;
                }
            } else if (BattleState.mapTiles[destY][destX] == MapData.levelTable[BattleState.selectedSide][12]) {
                BattleState.mapTiles[destY][destX] = MapData.levelTable[BattleState.selectedSide][13];
                BattleState.blackFactories++;
                BattleState.whiteFactories--;
            } else if (BattleState.mapTiles[destY][destX] == MapData.levelTable[BattleState.selectedSide][13]) {
                BattleState.mapTiles[destY][destX] = MapData.levelTable[BattleState.selectedSide][12];
                BattleState.blackFactories--;
                BattleState.whiteFactories++;
            } else if (BattleState.mapTiles[destY][destX] == MapData.levelTable[BattleState.selectedSide][10]) {
                BattleState.mapTiles[destY][destX] = MapData.levelTable[BattleState.selectedSide][11];
            } else if (BattleState.mapTiles[destY][destX] == MapData.levelTable[BattleState.selectedSide][11]) {
                BattleState.mapTiles[destY][destX] = MapData.levelTable[BattleState.selectedSide][10];
            }

            // Occupying has no unit animation, so the tile is redrawn and the end is reported at
            // once.
            view.redrawTile(destX, destY);
            onAnimationEnd();
        } else if (currentType.equals(loadType)) {
            // Loading removes the mover from its board cell at its destination, pauses it and
            // keeps it as the carrier's stacked unit.
            String moverKey = (String) file.get("要移动的单位");
            String carrierKey = (String) file.get("运兵车");
            Unit mover = (Unit) BattleState.unitsByName.get(moverKey),
                    carrier = (Unit) BattleState.unitsByName.get(carrierKey);
            BattleState.boardUnitIds[mover.destY][mover.destX] = null;

            mover.paused = true;
            mover.standBy();
            carrier.stackedUnit = mover;
            // Moving statsStart past the load keeps the move and load out of any later standby
            // fold, because they are sent here as one "移动+装载" packet.
            statsStart = playIndex;

            if(BattleState.myTurn && !BattleState.paused){
                // playIndex - 2 is the entry just before this load, which addLoadMsg expects to be
                // the mover's move; its path text goes into the packet.
                file = (Hashtable) animations.elementAt(playIndex - 2);
                sendMoveLoadMessage(moverKey, (String) file.get("移动路径"), carrierKey);
            }

            player.reset();
            // As with standby, the side whose turn it is pays the mover's fuelCost.
            if (BattleState.whiteTurn) {
                BattleState.whiteFuel -= mover.fuelCost;
            } else {
                BattleState.blackFuel -= mover.fuelCost;
            }
            onAnimationEnd();
        } else if (currentType.equals(unloadType)) {
            // Unload sends nothing and leaves statsStart where it is; the following standby folds
            // it into "卸载" or "移动+卸载".
            String carrierKey = (String) file.get("运兵车");
            int destX = Integer
                    .parseInt((String) file.get("卸载的目标位置X"));
            int destY = Integer
                    .parseInt((String) file.get("卸载的目标位置Y"));
            Unit carrier = (Unit) BattleState.unitsByName.get(carrierKey);
            // The stacked unit is unpaused and placed before the board cell gets its key and the
            // carrier drops the reference.
            carrier.stackedUnit.paused = false;
            carrier.stackedUnit.setCell(destX, destY);
            BattleState.boardUnitIds[destY][destX] = carrier.stackedUnit.key;
            carrier.stackedUnit = null;
            carrier.idle();
            onAnimationEnd();
        } else if (currentType.equals(supplyKey)) {
            // The amount text is parsed as an int and added to the target's ammo.
            String targetKey = (String) file.get("补给目标");
            int yeild = Integer.parseInt((String) file.get("补给数量"));
            Unit target = (Unit) BattleState.unitsByName.get(targetKey);
            target.addAmmo(yeild);
        } else if (currentType.equals(ambushType)) {
            // Starts the trap reaction for the unit whose shortened move was queued by addAmbush.
            String unitKey = (String) file.get(ambushKey);
            Unit unit = (Unit) BattleState.unitsByName.get(unitKey);
            unit.encounterTrap();
        } else if (currentType.equals(winType)) {
            // The remaining branches only open view dialogs with the stored fields and leave
            // playing set.
            String reason = (String) file.get("原因"), ammoEarned = (String) file
                    .get("所得弹药数"), score = (String) file.get("得分");

            view.showWin(ammoEarned, reason, score);
        } else if (currentType.equals(loseType)) {
            String reason = (String) file.get("原因"), ammoLost = (String) file
                    .get("所失弹药数"), score = (String) file.get("得分");

            view.showLose(ammoLost, reason, score);
        } else if (currentType.equals(drawType)) {
            String ammoUsed = (String) file.get("消耗的弹药数");

            view.showDrawResult(ammoUsed);
        } else if (currentType.equals(drawRequestType)) {
            view.showPeaceRequest();
        } else if (currentType.equals(drawReplyType)) {
            String message = (String) file.get("求和反馈");
            view.showPeaceReply(message);
        } else if (currentType.equals(introType)) {
            view.showTurnInfo();
        } else if (currentType.equals(quickBuyAmmoType)) {
            view.askAmmoConfig();
        } else if (currentType.equals(errorType)) {
            String message = (String) file.get("异常描述");
            view.showForcedExit(message);
        } else if (currentType.equals(chatType)) {
            view.showQuickChatMenu();
        } else if (currentType.equals(addFriendType)) {
            view.askAddFriend();
        } else if(currentType.equals(saveReplayType)){
            view.askSave();
        } else if(currentType.equals(overwriteType)){
            view.askOverwrite();
        } else if(currentType.equals(noticeType)){
            String message = (String)file.get(noticeKey);
            view.showError(message);
        } else if(currentType.equals(showChatType)){
            String message = (String)file.get(chatKey);
            view.showChatMessage(message);
        } else if(currentType.equals(ammoFeedbackType)){
            String message = (String)file.get(ammoFeedbackKey);
            view.showAmmoFeedback(message);
        }
    }

    public final void setPlayer(MapCursorView player) {
        // The standby, load and local round-switch branches call methods on player directly, so
        // this is set before they play.
        this.player = player;
    }

    public final void openActionList() {
        // Lets the cursor view build its list of actions.
        player.buildActionList();
    }

    // 发送占领建筑的信息
    private void sendOccupyMessage(String builderKey, int destX, int destY) {
        // Each sender follows one pattern: it gets a packet from comm, fills string fields
        // including the message type, and passes it to sendMessage. When comm is null or returns
        // null, a debug line is printed and the packet stays null.
        if (BattleState.debugEnabled)
            System.out.println("发送占领消息");
        MobilePacket message = null;
        if (comm != null) {
            message = comm.newPacket();
        } else if (BattleState.debugEnabled) {
            System.out.println("方法sendZhanLinMessage有错，comm为空");
        }
        if (message == null && BattleState.debugEnabled) {
            System.out.println("方法sendZhanLinMessage有错，msg为空");
        }
        if (message != null) {
            message.putString("消息类型", "占领");
            // The occupying unit goes under the same field name the standby packet uses for its
            // unit.
            message.putString("待命目标", builderKey);
            message.putString("占领目标X坐标", destX + "");
            message.putString("占领目标Y坐标", destY + "");
        }
        sendMessage(message);
    }

    // 发送补给信息
    private void sendSupplyMessage(String standbyUnitKey,
                                    String targetKey, String yeildStr) {
        // Carries the supplying unit, the target and the amount text that the fold took from the
        // supply entry.
        if (BattleState.debugEnabled)
            System.out.println("发送补给消息");
        MobilePacket message = null;
        if (comm != null) {
            message = comm.newPacket();
        } else if (BattleState.debugEnabled) {
            System.out.println("方法sendBuJiMessage有错，comm为空");
        }
        if (message == null && BattleState.debugEnabled) {
            System.out.println("方法sendBuJiMessage有错，msg为空");
        }
        if (message != null) {
            message.putString("消息类型", "补给");
            message.putString("待命目标", standbyUnitKey);
            message.putString("补给目标", targetKey);
            message.putString("补给数量", yeildStr);
        }
        sendMessage(message);
    }

    // 发送待命信息
    private void sendStandbyMessage(String unitKey) {
        // Sent for a standby entry with no earlier entries in its action.
        if (BattleState.debugEnabled)
            System.out.println("发送" + unitKey + "待命消息");
        MobilePacket message = null;
        if (comm != null) {
            message = comm.newPacket();
        } else if (BattleState.debugEnabled) {
            System.out.println("方法sendDaiMingMessage有错，comm为空");
        }
        if (message == null && BattleState.debugEnabled) {
            System.out.println("方法sendDaiMingMessage有错，msg为空");
        }
        if (message != null) {
            message.putString("消息类型", "待命");
            message.putString("待命目标", unitKey);
        }
        sendMessage(message);
    }

    private void sendAttackMessage(String attackerKey, String targetKey,
                                    String lostHpStr, String destXStr, String destYStr) {
        // The coordinates arrive as text; when a group hurt was folded in, targetKey and lostHpStr
        // are the colon-separated lists.
        if (BattleState.debugEnabled)
            System.out.println("发送" + attackerKey + "攻击消息");
        MobilePacket message = null;
        if (comm != null) {
            message = comm.newPacket();
        } else if (BattleState.debugEnabled) {
            System.out.println("方法sendGongJiMessage有错，comm为空");
        }
        if (message == null && BattleState.debugEnabled) {
            System.out.println("方法sendGongJiMessage有错，msg为空");
        }
        if (message != null) {
            message.putString("消息类型", "攻击");
            message.putString("发动攻击的单位", attackerKey);
            message.putString("攻击目标", targetKey);
            message.putString("伤害值", lostHpStr);
            message.putString("攻击目标X坐标", destXStr);
            message.putString("攻击目标Y坐标", destYStr);
        }
        sendMessage(message);
    }

    private void sendAttackMessage(String attackerKey, int destX, int destY) {
        // Used when an attack was folded without any hurt entry, so only the attacker and target
        // cell are sent.
        if (BattleState.debugEnabled)
            System.out.println("发送" + attackerKey + "攻击消息");
        MobilePacket message = null;
        if (comm != null) {
            message = comm.newPacket();
        } else if (BattleState.debugEnabled) {
            System.out.println("方法sendGongJiMessage有错，comm为空");
        }
        if (message == null && BattleState.debugEnabled) {
            System.out.println("方法sendGongJiMessage有错，msg为空");
        }
        if (message != null) {
            message.putString("消息类型", "攻击");
            message.putString("发动攻击的单位", attackerKey);
            message.putString("攻击目标X坐标", "" + destX);
            message.putString("攻击目标Y坐标", "" + destY);
        }
        sendMessage(message);
    }

    private void sendAttackCounterMessage(String targetKey1, String targetKey2,
                                           String lostHpStr1, String lostHpStr2) {
        // No coordinates are sent; the peer gets attacker, target, damage and counter damage.
        if (BattleState.debugEnabled)
            System.out.println("发送" + targetKey1 + "攻击+反击消息");
        MobilePacket message = null;
        if (comm != null) {
            message = comm.newPacket();
        } else if (BattleState.debugEnabled) {
            System.out.println("方法sendGongJi_FanJiMessage有错，comm为空");
        }
        if (message == null && BattleState.debugEnabled) {
            System.out.println("方法sendGongJi_FanJiMessage有错，msg为空");
        }
        if (message != null) {
            message.putString("消息类型", "攻击+反击");
            message.putString("发动攻击的单位", targetKey1);
            message.putString("攻击目标", targetKey2);
            message.putString("伤害值", lostHpStr1);
            message.putString("反击造成的伤害值", lostHpStr2);
        }
        sendMessage(message);
    }

    // 将消息加入发送队列，并马上发送
    private void sendMessage(MobilePacket msg) {
        // In standalone mode nothing is recorded or sent. Otherwise the packet is added to
        // view.pendingMessages before send is called.
        if (RedWarCanvas.standalone)
            return;
        view.pendingMessages.addElement(msg);
        msg.send();
    }

    // 发送回合切换消息
    private void sendRoundTurnMessage(String avgTurnTimeStr) {
        // Carries the time text given to addRoundSwitch.
        if (BattleState.debugEnabled)
            System.out.println("发送回合切换消息消息");
        MobilePacket message = null;
        if (comm != null) {
            message = comm.newPacket();
        } else if (BattleState.debugEnabled) {
            System.out.println("方法sendRoundTurnMessage有错，comm为空");
        }
        if (message == null && BattleState.debugEnabled) {
            System.out.println("方法sendRoundTurnMessage有错，msg为空");
        }
        if (message != null) {
            message.putString("消息类型", "回合切换");
            message.putString("本回合所花时间", avgTurnTimeStr);
        }
        sendMessage(message);
    }

    // 发送卸载消息
    private void sendUnloadMessage(String carrierKey, String destXStr,
                                    String destYStr) {
        // Uses the carrier's key, since the fold records the standby unit, which is the carrier,
        // as unitKey.
        if (BattleState.debugEnabled)
            System.out.println("发送卸载消息");
        MobilePacket message = null;
        if (comm != null) {
            message = comm.newPacket();
        } else if (BattleState.debugEnabled) {
            System.out.println("方法sendXieZaiMessage有错，comm为空");
        }
        if (message == null && BattleState.debugEnabled) {
            System.out.println("方法sendXieZaiMessage有错，msg为空");
        }
        if (message != null) {
            message.putString("消息类型", "卸载");
            message.putString("运兵车", carrierKey);
            message.putString("卸载的目标位置X", destXStr);
            message.putString("卸载的目标位置Y", destYStr);
        }
        sendMessage(message);
    }

    private void sendMoveSupplyMessage(String supplierKey, String moveStr,
                                        String targetKey, String yeildStr) {
        // Combines the move path with the supply target and amount in one packet.
        if (BattleState.debugEnabled)
            System.out.println("发送移动补给消息");
        MobilePacket message = null;
        if (comm != null) {
            message = comm.newPacket();
        } else if (BattleState.debugEnabled) {
            System.out.println("方法sendYiDong_BuJiMessage有错，comm为空");
        }
        if (message == null && BattleState.debugEnabled) {
            System.out.println("方法sendYiDong_BuJiMessage有错，msg为空");
        }
        if (message != null) {
            message.putString("消息类型", "移动+补给");
            message.putString("要移动的单位", supplierKey);
            message.putString("移动路径", moveStr);
            message.putString("补给目标", targetKey);
            message.putString("补给数量", yeildStr);
        }
        sendMessage(message);
    }

    private void sendMoveStandbyMessage(String unitKey, String moveStr) {
        // Sent when the fold saw only a move, or a move shortened by an ambush, before the
        // standby.
        if (BattleState.debugEnabled)
            System.out.println("发送" + unitKey + "移动+待命消息");
        MobilePacket message = null;
        if (comm != null) {
            message = comm.newPacket();
        } else if (BattleState.debugEnabled) {
            System.out.println("方法sendYiDong_DaiMingMessage有错，comm为空");
        }
        if (message == null && BattleState.debugEnabled) {
            System.out.println("方法sendYiDong_DaiMingMessage有错，msg为空");
        }
        if (message != null) {
            message.putString("消息类型", "移动+待命");
            message.putString("要移动的单位", unitKey);
            message.putString("移动路径", moveStr);
        }
        sendMessage(message);
    }

    private void sendMoveAttackMessage(String attackerKey, String moveStr,
                                        String targetKey, String lostHpStr, String destXStr, String destYStr) {
        // The move variant of the target attack packet: path text plus target, damage and target
        // cell.
        if (BattleState.debugEnabled)
            System.out.println("发送" + attackerKey + "移动+攻击消息");
        MobilePacket message = null;
        if (comm != null) {
            message = comm.newPacket();
        } else if (BattleState.debugEnabled) {
            System.out.println("方法sendYiDong_GongJiMessage有错，comm为空");
        }
        if (message == null && BattleState.debugEnabled) {
            System.out.println("方法sendYiDong_GongJiMessage有错，msg为空");
        }
        if (message != null) {
            message.putString("消息类型", "移动+攻击");
            message.putString("要移动的单位", attackerKey);
            message.putString("移动路径", moveStr);
            message.putString("攻击目标", targetKey);
            message.putString("伤害值", lostHpStr);
            message.putString("攻击目标X坐标", destXStr);
            message.putString("攻击目标Y坐标", destYStr);
        }
        sendMessage(message);
    }

    private void sendMoveAttackCoordMessage(String unitKey, String moveStr, int destX,
                                             int destY) {
        // The move variant of the coordinate-only attack, used when no hurt entry was folded.
        if (BattleState.debugEnabled)
            System.out.println("发送" + unitKey + "移动+攻击消息");
        MobilePacket message = null;
        if (comm != null) {
            message = comm.newPacket();
        } else if (BattleState.debugEnabled) {
            System.out.println("方法sendYiDong_GongJiMessage有错，comm为空");
        }
        if (message == null && BattleState.debugEnabled) {
            System.out.println("方法sendYiDong_GongJiMessage有错，msg为空");
        }
        if (message != null) {
            message.putString("消息类型", "移动+攻击");
            message.putString("要移动的单位", unitKey);
            message.putString("移动路径", moveStr);
            message.putString("攻击目标X坐标", "" + destX);
            message.putString("攻击目标Y坐标", "" + destY);
        }
        sendMessage(message);
    }

    private void sendMoveAttackCounterMessage(String unitKey, String moveStr,
                                               String targetKey, String lostHpStr1, String lostHpStr2) {
        // Carries path, target, damage and counter damage, with no target cell.
        if (BattleState.debugEnabled)
            System.out.println("发送" + unitKey + "移动+攻击+反击消息");
        MobilePacket message = null;
        if (comm != null) {
            message = comm.newPacket();
        } else if (BattleState.debugEnabled) {
            System.out.println("方法sendYiDong_GongJi_FanJiMessage有错，comm为空");
        }
        if (message == null && BattleState.debugEnabled) {
            System.out.println("方法sendYiDong_GongJi_FanJiMessage有错，msg为空");
        }
        if (message != null) {
            message.putString("消息类型", "移动+攻击+反击");
            message.putString("要移动的单位", unitKey);
            message.putString("移动路径", moveStr);
            message.putString("攻击目标", targetKey);
            message.putString("伤害值", lostHpStr1);
            message.putString("反击造成的伤害值", lostHpStr2);
        }
        sendMessage(message);
    }

    private void sendMoveUnloadMessage(String unitKey, String moveStr,
                                        String destXStr, String destYStr) {
        // Carries the carrier's path and the unload cell as text.
        if (BattleState.debugEnabled)
            System.out.println("发送移动卸载消息");
        MobilePacket message = null;
        if (comm != null) {
            message = comm.newPacket();
        } else if (BattleState.debugEnabled) {
            System.out.println("方法sendXieZaiMessage有错，comm为空");
        }
        if (message == null && BattleState.debugEnabled) {
            System.out.println("方法sendXieZaiMessage有错，msg为空");
        }
        if (message != null) {
            message.putString("消息类型", "移动+卸载");
            message.putString("要移动的单位", unitKey);
            message.putString("移动路径", moveStr);
            message.putString("卸载的目标位置X", destXStr);
            message.putString("卸载的目标位置Y", destYStr);
        }
        sendMessage(message);
    }

    private void sendMoveOccupyMessage(String unitKey, String moveStr,
                                        int destX, int destY) {
        // Coordinates are converted to text here, as in sendOccupyMessage.
        if (BattleState.debugEnabled)
            System.out.println("发送移动占领消息");
        MobilePacket message = null;
        if (comm != null) {
            message = comm.newPacket();
        } else if (BattleState.debugEnabled) {
            System.out.println("方法sendYiDong_ZhanLinMessage有错，comm为空");
        }
        if (message == null && BattleState.debugEnabled) {
            System.out.println("方法sendYiDong_ZhanLinMessage有错，msg为空");
        }
        if (message != null) {
            message.putString("消息类型", "移动+占领");
            message.putString("要移动的单位", unitKey);
            message.putString("移动路径", moveStr);
            message.putString("占领目标X坐标", destX + "");
            message.putString("占领目标Y坐标", destY + "");
        }
        sendMessage(message);
    }

    // 发送移动装载消息
    private void sendMoveLoadMessage(String unitKey, String moveStr,
                                      String carrierKey) {
        // Sent straight from the load branch rather than from a standby fold, with the path read
        // from the entry before the load.
        if (BattleState.debugEnabled)
            System.out.println("发送移动装载消息");
        MobilePacket message = null;
        if (comm != null) {
            message = comm.newPacket();
        } else if (BattleState.debugEnabled) {
            System.out.println("方法sendYiDong_ZhuangZaiMessage有错，comm为空");
        }
        if (message == null && BattleState.debugEnabled) {
            System.out.println("方法sendYiDong_ZhuangZaiMessage有错，msg为空");
        }
        if (message != null) {
            message.putString("消息类型", "移动+装载");
            message.putString("要移动的单位", unitKey);
            message.putString("移动路径", moveStr);
            message.putString("运兵车", carrierKey);
        }
        sendMessage(message);
    }
}

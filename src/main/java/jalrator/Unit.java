/*
 * Models one battle unit: stats copied from the shared statsTable, a board cell mirrored into
 * BattleState.boardUnitIds under its key, a pixel position, and a numbered state that update()
 * advances once per tick while draw() and drawEffects() render it. Commands such as startMove,
 * startAttack, takeDamage, healAndAmmo, addAmmo, encounterTrap and standBy set the state and reset
 * its counters. update then steps those counters, and at the end of most animations it calls
 * screen.control.onAnimationEnd() so the controller can run its next queued event. resolveAttack
 * animates nothing itself: it works out damage and queues attack, hurt and standby events on
 * screen.control. Images and per-type tables are static and shared by every unit. So statsTable
 * must be filled before any constructor runs, loadImages must run before drawing, and draw must
 * run before drawEffects because draw stores the painter the helpers use.
 */
package jalrator;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Unit {
   /**
    * Indexed by unitType, so its nine entries line up with the nine types that unitFrames,
    * bodyHeight and frameSteps hold.
    */
   public static String[] unitTypeNames = {"轻步兵", "重步兵", "侦查车", "轻坦克", "重坦克",
                                           "自走炮", "火箭炮", "榴弹炮", "运兵车"} ;
   private static Image noAmmoIcon ;
   /**
    * Static, so every Unit shares one screen: each constructor overwrites it and release() clears
    * it for all of them. It supplies the controller queue, the number images, the map size and the
    * shake, smoke and fog calls.
    */
   private static BattleScreen screen ;
   private static Image[] plusIcons = null ;
   private static Image reduceIcon = null ;
   /**
    * Path step the unit is walking toward; update compares the pixel position with this step's
    * cell, and advancePath replaces it when the cell is reached.
    */
   private PathStep currentStep ;
   /**
    * Cell of the first path step, set by startMove. placeOnMap moves the unit onto this cell, and
    * finishMove frees the board entry here if it still holds this key.
    */
   public int destX ;
   public int destY ;
   /**
    * Selects the pose in draw, the overlay in drawEffects and the branch in update: 0 is set by
    * idle, 1 by startMove, 2 by startAttack, 3 by takeDamage, 4 by standBy or after an animation
    * while waiting, 5 by healAndAmmo, 6 by addAmmo and 7 by encounterTrap.
    */
   private int state ;
   /**
    * Counts ticks of the ambush tip in state 7; update ends that state once it reaches 25.
    */
   private int ambushTick ;
   private static Image tripFontImg ;
   private static Image tripIcon ;
   private static Image[] tripTipImgs ;
   /**
    * Cell where the last walk met an unseen enemy, or -1 in both fields when it did not; startMove
    * resets both, advancePath sets them and drawEffects places the ambush tip from them.
    */
   private int ambushCellX ;
   private int ambushCellY ;
   public int unitType ;
   /**
    * One row of stats per unitType, read by loadStats, so it must be filled before the first
    * constructor runs.
    */
   public static byte[][] statsTable ;
   /**
    * Indexed [attacker type][defender type]; calcDamage multiplies the entry by 10 and treats the
    * result as a percentage, so 10 keeps base damage unchanged and 15 makes it 150 percent.
    */
   public static byte[][] counterTable ;
   public int sightRange ;
   /**
    * Holds the same 25 as cellSize but is used as the sprite height: the foot strip starts at
    * pixelY + bodyWidth - footHeight, and the idle body strip is bodyWidth - 5 tall.
    */
   private int bodyWidth ;
   /**
    * Pixels per map cell; the pixel corner equals the cell times this value whenever the unit
    * stands on a cell.
    */
   private int cellSize ;
   private int pixelX ;
   private int pixelY ;
   /**
    * Fire sprites as [type][fire image][facing], one row per type from 0 to 7.
    */
   private static Image[][][] attackFrames ;
   /**
    * Number of fire frames in the current attack, taken from attackData in startAttack; update
    * counts attackFrame up to it before the shell phase starts.
    */
   private int attackFrameCount ;
   private int attackFrame ;
   private int attackTickMax ;
   private int attackTick ;
   /**
    * Per type, the length of a row is the move animation's frame count, and each value picks which
    * footHeight-tall band of the move image shows in that frame.
    */
   private static final byte[][] frameSteps ;
   private int frameCount ;
   /**
    * Per type and attack frame, how many pixels the body strip is pushed back while firing;
    * drawAttackPose sets the sign from the facing.
    */
   private static final byte[][] attackOffsets ;
   private static Image[] explodeFrames ;
   private int blowFrame ;
   private int blowTickMax ;
   private int blowTick ;
   /**
    * bodyHeight and footHeight split each sprite into an upper body strip and a lower foot strip
    * that drawMoving and drawAttackPose clip and place separately; for type 0, 20 and 5 cover the
    * 25 pixel cell exactly.
    */
   private static final int[] bodyHeight ;
   private static final int[] footHeight ;
   /**
    * PathStep list handed in by startMove; advancePath walks it by pathIndex and, on an ambush,
    * cuts it down before passing it to the controller.
    */
   private Vector pathSteps ;
   private int pathIndex ;
   public int attackPower ;
   public int defense ;
   public int ammoPerShot ;
   public int fuelCost ;
   public boolean visible ;
   public boolean waiting ;
   public int ammo ;
   public int maxAmmo ;
   public int movePoints ;
   public boolean dead ;
   public String key ;
   /**
    * Unit carried by this one; while set, draw shows loadingIcon, and when this unit dies the
    * carried unit is also marked dead with zero troops.
    */
   public Unit stackedUnit ;
   public static Image loadingIcon ;
   private static Image fogImg = null ;
   private int moveFrame ;
   private int moveTickMax ;
   private int moveTick ;
   public static Image[][] dustImages ;
   public int direction ;
   private int moveDirection ;
   /**
    * Fire sprites per [type][attack frame][sprite]: each triple holds the attackFrames image
    * index, an x offset mirrored by facing, and a height above the cell bottom. A frame may be
    * null, as type 2's second frame is. The number of frames per type becomes attackFrameCount.
    */
   public static byte[][][][] attackData ;
   /**
    * Only index 0 of these is read, by drawHealthBar, which places the troop number 15 pixels
    * right of and 18 pixels below the unit's corner.
    */
   private final byte[] hpBarOffsetX ;
   private final byte[] hpBarOffsetY ;
   private int healFrame ;
   private int healTickMax ;
   private int healTick ;
   private int ammoFrame ;
   private int ammoTickMax ;
   private int ammoTick ;
   private int healAmount ;
   private int ammoAmount ;
   private int shotFrame ;
   private int shotTickMax ;
   private int shotTick ;
   /**
    * Damage shown during state 3; troops are reduced by it only when the hurt animation ends and
    * the unit survives.
    */
   private int pendingDamage ;
   private static Image[] blowFrames ;
   /**
    * Per dying frame, the x and y offset of blowFrames from the unit's corner; its seven rows
    * match blowFrames and dyingFrameCount.
    */
   public static byte[][] blowOffsets ;
   public boolean paused ;
   /**
    * Row 0 serves types 0 and 1, row 1 the rest; each value indexes dustImages and dustOffsets for
    * move frames 0 to 2.
    */
   public static final byte[][] dustFrames ;
   public static final byte[][] dustOffsets ;
   /**
    * Indexed [type][facing][frame]; frameIndex picks frame 0 for the viewing side's units and 1
    * for opposing ones, and drawStatic uses frame 2.
    */
   public static Image[][][] unitFrames ;
   public int troops ;
   /**
    * True when the unit's tile equals MapData.levelTable[selectedSide][4]; draw then lays fogImg
    * over it, and updateVisibility uses it to hide opposing units.
    */
   public boolean hidden ;
   private int idleFrame ;
   private int idleTickMax ;
   private int idleTick ;
   private static Image[] gunfireFrames ;
   public static final byte[][] gunfireOffsets ;
   public static byte[][] shellOffsets ;
   public boolean hasMoved ;
   private int targetX ;
   private int targetY ;
   /**
    * Set by updateVisibility to 0 for the viewing side's units and 1 for the others; it also
    * indexes moveImages, whose frame dimension has only two entries.
    */
   public int frameIndex ;
   /**
    * Minimum and maximum strike distance from statsTable columns 2 and 3, measured in the cell
    * steps that isInStrikeRange checks.
    */
   public byte[] rangeOffsets ;
   private int dyingIndex ;
   private int dyingTickMax ;
   private int dyingTick ;
   private int dyingFrameCount ;
   public int extraValue ;
   /**
    * Painter from the latest draw call; drawSprite and drawImageAt use it, so drawEffects works
    * only after draw has run at least once.
    */
   private Painter graphics ;
   /**
    * Board cell, kept apart from pixelX and pixelY so that it changes only when a walk reaches a
    * cell or the unit is placed.
    */
   private int cellX ;
   private int cellY ;
   /**
    * Move images as [type][facing][frame]; each holds stacked foot bands that drawMoving shows
    * through a footHeight-tall clip.
    */
   private static Image[][][] moveImages ;

   /**
    * Builds a unit of the given type and key. Per-instance timing and layout values are set first,
    * then the shared screen, and then loadStats copies the type's stats. rangeOffsets must be
    * allocated before loadStats because loadStats writes into it.
    */
   public Unit(BattleScreen battleScreen, int type, String name) {
      this.bodyWidth = 25 ;
      this.cellSize = 25 ;
      this.frameCount = 0 ;
      this.attackFrameCount = 0 ;
      this.hpBarOffsetX = new byte[]{(byte)15, (byte)0} ;
      this.hpBarOffsetY = new byte[]{(byte)18, (byte)18} ;
      // A counter that runs from 0 to its limit N advances its frame once every N + 1 update
      // calls, so idle frames change every 6 calls and move and fire frames every 3.
      this.idleTickMax = 5 ;
      this.moveTickMax = 2 ;
      this.attackTickMax = 2 ;
      this.shotTickMax = 1 ;
      this.healTickMax = 1 ;
      this.ammoTickMax = 1 ;
      this.blowTickMax = 2 ;
      this.dyingTickMax = 2 ;
      this.dyingFrameCount = 7 ;
      this.rangeOffsets = new byte[2] ;
      // Initial target cell; startAttack overwrites it before any shell is drawn.
      this.targetX = 5 ;
      this.targetY = 5 ;
      screen = battleScreen ;
      this.unitType = type ;
      this.key = name ;
      this.loadStats() ;
   }

   /**
    * Queues a full exchange on screen.control for the unit keyed attackerKey striking cell
    * (column, row): an attack event, then hurt events, then a standby for the attacker. No troops
    * change here. calcDamage reads current troops, so every damage is worked out from the troop
    * counts as they stand before the exchange plays.
    */
   public static void resolveAttack(String attackerKey, int column, int row) {
      Unit attacker = (Unit)BattleState.unitsByName.get(attackerKey) ;
      screen.control.addAttack(attackerKey, column, row) ;
      // Every type except 7 strikes a single cell; type 7 hits the target cell and its four
      // neighbours.
      if(attacker.unitType != 7) {
         // Only the attack and standby events are queued when the cell is empty or its key is not
         // in unitsByName.
         if(BattleState.boardUnitIds[row][column] != null && BattleState.unitsByName.containsKey(BattleState.boardUnitIds[row][column])) {
            Unit defender = (Unit)BattleState.unitsByName.get(BattleState.boardUnitIds[row][column]);
            int damage = calcDamage(attacker, defender);
            screen.control.addHurt(defender.key, damage);
            // A strike-back is considered only if the defender survives the blow (damage strictly
            // below troops, matching the survival check in update) and is not type 5, 6 or 7.
            if(defender.troops - damage > 0 && defender.unitType != 7 && defender.unitType != 6 && defender.unitType != 5) {
               byte[][] moveMap;
               int side;
               if(attacker.key.charAt(0) == '\u767d') {
                  moveMap = BattleState.blackMoveMap;
                  side = 0;
               } else {
                  moveMap = BattleState.whiteMoveMap;
                  side = 1;
               }

               // The defender strikes back if it can see the attacker, reach it and still has ammo
               if(moveMap[attacker.cellY][attacker.cellX] != 0 && (!attacker.hidden || attacker.hidden && hasEnemyAdjacent(side, attacker.cellX, attacker.cellY)) && isInStrikeRange(defender.cellX, defender.cellY, defender.rangeOffsets[0], defender.rangeOffsets[1], attacker.cellX, attacker.cellY) && defender.ammo >= defender.ammoPerShot) {
                  screen.control.addAttack(defender.key, attacker.cellX, attacker.cellY);
                  // calcDamage scales by the striker's troops, so the defender's troops are
                  // lowered by the pending damage just for this call and then restored; the real
                  // loss is left to the hurt animation. Example: 100 troops hit for 30 answer with
                  // a counter worked out on 70 troops.
                  defender.troops -= damage;
                  int counterDamage = calcDamage(defender, attacker);
                  defender.troops += damage;
                  screen.control.addHurt(attacker.key, counterDamage);
               }
            }
         }
      } else {
         // Area attack: the target cell and its four neighbours
         Vector hitKeys = new Vector();
         Vector hitDamages = new Vector();
         // The centre cell is only checked for null, while neighbours are also bounds-checked
         // against mapRows and mapColumns; any unit found is hit, whatever its mark.
         if(BattleState.boardUnitIds[row][column] != null) {
            Unit target = (Unit)BattleState.unitsByName.get(BattleState.boardUnitIds[row][column]) ;
            int damage = calcDamage(attacker, target) ;
            hitKeys.addElement(target.key);
            hitDamages.addElement(new Integer(damage));
         }

         if(row - 1 >= 0 && BattleState.boardUnitIds[row - 1][column] != null) {
            Unit target = (Unit)BattleState.unitsByName.get(BattleState.boardUnitIds[row - 1][column]) ;
            int damage = calcDamage(attacker, target) ;
            hitKeys.addElement(target.key);
            hitDamages.addElement(new Integer(damage));
         }

         if(row + 1 < BattleState.mapRows && BattleState.boardUnitIds[row + 1][column] != null) {
            Unit target = (Unit)BattleState.unitsByName.get(BattleState.boardUnitIds[row + 1][column]) ;
            int damage = calcDamage(attacker, target) ;
            hitKeys.addElement(target.key);
            hitDamages.addElement(new Integer(damage));
         }

         if(column - 1 >= 0 && BattleState.boardUnitIds[row][column - 1] != null) {
            Unit target = (Unit)BattleState.unitsByName.get(BattleState.boardUnitIds[row][column - 1]) ;
            int damage = calcDamage(attacker, target) ;
            hitKeys.addElement(target.key);
            hitDamages.addElement(new Integer(damage));
         }

         if(column + 1 < BattleState.mapColumns && BattleState.boardUnitIds[row][column + 1] != null) {
            Unit target = (Unit)BattleState.unitsByName.get(BattleState.boardUnitIds[row][column + 1]) ;
            int damage = calcDamage(attacker, target) ;
            hitKeys.addElement(target.key);
            hitDamages.addElement(new Integer(damage));
         }

         // Keys and damages are copied into parallel arrays in the same order: centre, above,
         // below, left, right. A single hit goes through addHurt and several through addGroupHurt;
         // type 7 draws no strike-back.
         if(!hitKeys.isEmpty()) {
            String[] keys = new String[hitKeys.size()];

            for(int i = 0; i < keys.length; ++i) {
               keys[i] = (String)hitKeys.elementAt(i);
            }

            int[] damages = new int[hitDamages.size()];

            for(int i = 0; i < damages.length; ++i) {
               damages[i] = ((Integer)hitDamages.elementAt(i)).intValue();
            }

            if(hitKeys.size() > 1) {
               screen.control.addGroupHurt(keys, damages);
            } else {
               screen.control.addHurt(keys[0], damages[0]);
            }
         }
      }

      // Standby is queued last, so it follows every attack and hurt event of this exchange.
      screen.control.addStandby(attacker.key);
   }

   /**
    * Moves the unit onto destX, destY on the board. The old cell is cleared only if it still holds
    * this key, the key is written at the destination, and the cell, pixel position and hidden flag
    * are brought up to date. hasMoved is cleared, whereas finishMove sets it.
    */
   public final void placeOnMap() {
      this.hasMoved = false;
      if(BattleState.boardUnitIds[this.getCellY()][this.getCellX()] != null && BattleState.boardUnitIds[this.getCellY()][this.getCellX()].equals(this.key)) {
         BattleState.boardUnitIds[this.getCellY()][this.getCellX()] = null;
      }

      BattleState.boardUnitIds[this.destY][this.destX] = this.key;
      this.cellX = this.destX;
      this.cellY = this.destY;
      this.hidden = BattleState.mapTiles[this.cellY][this.cellX] == MapData.levelTable[BattleState.selectedSide][4];
      this.pixelX = this.cellX * this.cellSize;
      this.pixelY = this.cellY * this.cellSize;
   }

   /**
    * Drops the path and the carried unit. screen is static, so clearing it here affects every Unit
    * until another constructor sets it again.
    */
   public final void release() {
      if(this.pathSteps != null) {
         this.pathSteps.removeAllElements();
         this.pathSteps = null;
      }

      screen = null;
      this.stackedUnit = null;
   }

   /**
    * Draws facing 0 as stored and facing 1 mirrored. When ImageCache.loaded is true, the facing-1
    * slots hold the unmirrored image and drawRegion with transform 2 (Sprite.TRANS_MIRROR) flips
    * it here. Otherwise loadImages already stored mirrored copies, so a plain draw is enough. A
    * null image or any other facing value draws nothing.
    */
   private void drawSprite(Image image, int x, int y, int anchor, int facing) {
      if(facing == 0 && image != null) {
         this.graphics.drawImage(image, x, y, anchor);
      }

      if(facing == 1 && image != null) {
         if(ImageCache.loaded) {
            this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, anchor);
         } else {
            this.graphics.drawImage(image, x, y, anchor);
         }
      }

   }

   /**
    * Null images are skipped, so a null fogImg or icon simply does not appear.
    */
   private void drawImageAt(Image image, int x, int y, int anchor) {
      if(image != null) {
         this.graphics.drawImage(image, x, y, anchor);
      }

   }

   /**
    * Ends a walk once advancePath has no further step or has met an ambush. The cell is taken from
    * the pixel position, the unit goes idle with hasMoved set, and the board entry moves from the
    * first path cell to the current one.
    */
   private void finishMove() {
      this.cellX = this.pixelX / this.cellSize;
      this.cellY = this.pixelY / this.cellSize;
      this.idle();
      this.hasMoved = true;
      // Frees the first path cell only if it still holds this key, then claims the current cell
      // only if it is empty; if another key is there, this unit is not written to the board.
      if(BattleState.boardUnitIds[this.destY][this.destX] != null && BattleState.boardUnitIds[this.destY][this.destX].equals(this.key)) {
         BattleState.boardUnitIds[this.destY][this.destX] = null;
      }

      if(BattleState.boardUnitIds[this.getCellY()][this.getCellX()] == null) {
         BattleState.boardUnitIds[this.getCellY()][this.getCellX()] = this.key;
      }

      screen.control.onAnimationEnd();
      if(!BattleState.paused) {
         // The action list is not opened after an ambush, because startMove resets ambushCellX and
         // ambushCellY to -1 and advancePath sets them on an ambush.
         if(BattleState.myTurn && this.ambushCellX < 0 && this.ambushCellY < 0) {
            screen.control.openActionList();
         }

         // This condition is the same as myTurn || waitOnTurnEnd.
         if(BattleState.myTurn || screen.waitOnTurnEnd && !BattleState.myTurn) {
            MapCursorView.cursorPixelX = this.cellX * this.cellSize;
            MapCursorView.cursorPixelY = this.cellY * this.cellSize;
            MapCursorView.syncCursorFromPixel();
         }
      } else if(screen.waitOnTurnEnd) {
         MapCursorView.cursorPixelX = this.cellX * this.cellSize;
         MapCursorView.cursorPixelY = this.cellY * this.cellSize;
         MapCursorView.syncCursorFromPixel();
      }

   }

   private static boolean hasEnemyAdjacent(int side, int column, int row) {
      int enemyMark = side == 0?'\u9ed1':'\u767d';
      int startColumn = column - 1 > 0?column - 1:0;
      int startRow = row - 1 > 0?row - 1:0;

      for(int y = startRow; y <= row + 1 && y < BattleState.mapRows; ++y) {
         for(int x = startColumn; x <= column + 1 && x < BattleState.mapColumns; ++x) {
            if(BattleState.boardUnitIds[y][x] != null && BattleState.boardUnitIds[y][x].charAt(0) == enemyMark) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Damage dealt by attacker to defender: attack minus the sum of defense and the terrain value
    * from MapData.lookupTile at the defender's cell, floored at 0, then times counter times 10
    * percent, then times the attacker's troops percent, each with integer division. Example:
    * attack 60, defense 20, terrain 10, counter 12 and troops 50 give 30, then 36, then 18. Type 7
    * skips defense, terrain and counter and deals attack times troops over 100.
    */
   private static int calcDamage(Unit attacker, Unit defender) {
      int terrainBonus = MapData.lookupTile(defender.cellX, defender.cellY, 0);
      int attack = attacker.attackPower;
      int defenseValue = defender.defense;
      byte counter = counterTable[attacker.unitType][defender.unitType];
      int baseDamage = attack - (defenseValue + terrainBonus);
      if(baseDamage < 0) {
         baseDamage = 0;
      }

      if(BattleState.debugEnabled) {
         System.out.println(new StringBuffer().append("地形加成值:").append(terrainBonus).toString());
      }

      if(BattleState.debugEnabled) {
         System.out.println(new StringBuffer().append("攻击值:").append(attack).toString());
      }

      if(BattleState.debugEnabled) {
         System.out.println(new StringBuffer().append("防御值:").append(defenseValue).toString());
      }

      if(BattleState.debugEnabled) {
         System.out.println(new StringBuffer().append("相克值:").append(counter).toString());
      }

      if(BattleState.debugEnabled) {
         System.out.println(new StringBuffer().append("(攻击值-(地形加成值+防御值)):").append(baseDamage).toString());
      }

      int counteredDamage = baseDamage * (counter * 10) / 100;
      if(BattleState.debugEnabled) {
         System.out.println(new StringBuffer().append("(攻击值-(地形加成值+防御值))*相克值:").append(counteredDamage).toString());
      }

      int damage = (attacker.unitType != 7?counteredDamage:attack) * attacker.troops / 100;
      if(BattleState.debugEnabled) {
         System.out.println(new StringBuffer().append("(攻击值-(地形加成值+防御值))*相克值*血量减损:").append(damage).toString());
      }

      return damage;
   }

   public final int getCellX() {
      return this.cellX;
   }

   public final int getCellY() {
      return this.cellY;
   }

   /**
    * Called when the unit reaches currentStep, and once by startMove. It syncs the cell and hidden
    * flag to the pixel position, moves to the next step and sets facing and move direction toward
    * it. It returns false when the path is used up or an ambush cuts it short, and update then
    * calls finishMove.
    */
   private boolean advancePath() {
      if(BattleState.debugEnabled) {
         System.out.println("下一点");
      }

      this.cellX = this.pixelX / this.cellSize;
      this.cellY = this.pixelY / this.cellSize;
      this.hidden = BattleState.mapTiles[this.cellY][this.cellX] == MapData.levelTable[BattleState.selectedSide][4];
      ++this.pathIndex;
      if(this.pathIndex < this.pathSteps.size()) {
         this.currentStep = (PathStep)this.pathSteps.elementAt(this.pathIndex);
         Unit occupant = null;
         if(BattleState.boardUnitIds[this.currentStep.cellY][this.currentStep.cellX] != null) {
            occupant = (Unit)BattleState.unitsByName.get(BattleState.boardUnitIds[this.currentStep.cellY][this.currentStep.cellX]);
         }

         // An unseen enemy on the next step ambushes the unit and cuts the path short
         if(occupant != null && (occupant == null || occupant.key.charAt(0) != this.key.charAt(0)) && (occupant == null || occupant.key.charAt(0) == this.key.charAt(0) || !occupant.visible)) {
            this.ambushCellX = this.currentStep.cellX;
            this.ambushCellY = this.currentStep.cellY;

            // Removes steps from the end until pathIndex remain, dropping the blocked step and
            // everything after it. Example: a 5-step path blocked at index 3 keeps steps 0, 1 and
            // 2, ending on the cell just reached.
            while(!this.pathSteps.isEmpty() && this.pathSteps.size() != this.pathIndex) {
               this.pathSteps.removeElement(this.pathSteps.lastElement());
            }

            // The ambush and a standby are queued here. The walk itself stops because returning
            // false makes update call finishMove, which sees ambushCellX set and skips the action
            // list.
            screen.control.addAmbush(this.key, this.pathSteps);
            screen.control.addStandby(this.key);
            return false;
         } else {
            // Horizontal steps set both facing and move direction: 1 when the target lies to the
            // right, 0 when it lies to the left.
            if(this.pixelX < this.currentStep.cellX * this.cellSize) {
               this.direction = 1;
               this.moveDirection = 1;
               if(BattleState.debugEnabled) {
                  System.out.println("向右");
               }
            } else if(this.pixelX > this.currentStep.cellX * this.cellSize) {
               this.direction = 0;
               this.moveDirection = 0;
               if(BattleState.debugEnabled) {
                  System.out.println("向左");
               }
            } else {
               // Vertical steps use move direction 3 when moving down the screen (y grows) and 2
               // otherwise, including a step onto the same cell. Facing then comes from comparing
               // ownHqX with enemyHqX, mirrored for the two key marks, rather than from the step.
               if(this.pixelY < this.currentStep.cellY * this.cellSize) {
                  this.moveDirection = 3;
                  if(BattleState.debugEnabled) {
                     System.out.println("向下");
                  }
               } else {
                  this.moveDirection = 2;
                  if(BattleState.debugEnabled) {
                     System.out.println("向上");
                  }
               }

               if(this.key.charAt(0) == '\u767d') {
                  this.direction = BattleState.ownHqX < BattleState.enemyHqX?1:0;
               } else {
                  this.direction = BattleState.ownHqX < BattleState.enemyHqX?0:1;
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Tests whether (checkX, checkY) lies at a cell-step (Manhattan) distance from minRange to
    * maxRange of the origin. For each distance the loop walks the four diagonal edges of that
    * diamond, skipping off-map cells. Distance 0 yields no cells, so the origin itself is never in
    * range. Example: origin (3,3) at distance 2 yields (4,4), (4,2), (2,2), (2,4), then (5,3),
    * (3,1), (1,3), (3,5).
    */
   private static boolean isInStrikeRange(int originX, int originY, int minRange, int maxRange, int checkX, int checkY) {
      for(int distance = minRange; distance <= maxRange; ++distance) {
         for(int step = 1; step <= distance; ++step) {
            if(originX + step >= 0 && originX + step < BattleState.mapColumns && originY + (distance - step) >= 0 && originY + (distance - step) < BattleState.mapRows) {
               if(BattleState.debugEnabled) {
                  System.out.println(new StringBuffer().append(originX + step).append("_").append((originY + (distance - step))).toString());
               }

               if(checkX == originX + step && checkY == originY + (distance - step)) {
                  return true;
               }
            }

            if(originX + (distance - step) >= 0 && originX + (distance - step) < BattleState.mapColumns && originY - step >= 0 && originY - step < BattleState.mapRows) {
               if(BattleState.debugEnabled) {
                  System.out.println(new StringBuffer().append((originX + (distance - step))).append("_").append((originY - step)).toString());
               }

               if(checkX == originX + (distance - step) && checkY == originY - step) {
                  return true;
               }
            }

            if(originX - step >= 0 && originX - step < BattleState.mapColumns && originY - (distance - step) >= 0 && originY - (distance - step) < BattleState.mapRows) {
               if(BattleState.debugEnabled) {
                  System.out.println(new StringBuffer().append(originX - step).append("_").append((originY - (distance - step))).toString());
               }

               if(checkX == originX - step && checkY == originY - (distance - step)) {
                  return true;
               }
            }

            if(originX - (distance - step) >= 0 && originX - (distance - step) < BattleState.mapColumns && originY + step >= 0 && originY + step < BattleState.mapRows) {
               if(BattleState.debugEnabled) {
                  System.out.println(new StringBuffer().append((originX - (distance - step))).append("_").append((originY + step)).toString());
               }

               if(checkX == originX - (distance - step) && checkY == originY + step) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * statsTable columns: 0 move points, 1 sight range, 2 and 3 minimum and maximum strike range,
    * 4 fuel cost, 5 attack, 6 defense, 7 ammo spent per attack, 8 ammo stock. Troops always start
    * at 100.
    */
   private void loadStats() {
      this.troops = 100;
      this.attackPower = statsTable[this.unitType][5];
      this.defense = statsTable[this.unitType][6];
      this.ammo = statsTable[this.unitType][8];
      this.maxAmmo = this.ammo;
      this.ammoPerShot = statsTable[this.unitType][7];
      this.fuelCost = statsTable[this.unitType][4];
      this.sightRange = statsTable[this.unitType][1];
      this.rangeOffsets[0] = statsTable[this.unitType][2];
      this.rangeOffsets[1] = statsTable[this.unitType][3];
      this.movePoints = statsTable[this.unitType][0];
      // Clears the carried unit and the flags and starts the unit idle in state 0, so a new unit
      // is drawn visible and alive.
      this.stackedUnit = null;
      this.paused = false;
      this.dead = false;
      this.waiting = false;
      this.visible = true;
      this.hidden = false;
      this.state = 0;
   }

   /**
    * Loads the shared images once: each group is fetched only while its static is null, so
    * repeated calls reuse them, except dustImages, which is rebuilt on every call. Facing-1 slots
    * hold mirrored copies made with createImage transform 2 when ImageCache.loaded is false, and
    * the facing-0 image when it is true, matching how drawSprite mirrors.
    */
   public static void loadImages() {
      if(unitFrames == null) {
         unitFrames = new Image[9][2][3];

         for(int type = 0; type < unitFrames.length; ++type) {
            for(int facing = 0; facing < unitFrames[0].length; ++facing) {
               for(int frame = 0; frame < unitFrames[0][0].length; ++frame) {
                  if(facing == 0) {
                     unitFrames[type][facing][frame] = ImageCache.getImage(new StringBuffer().append("army_").append(type).append("_").append(facing).append("_").append(frame).append("").toString());
                  } else if(!ImageCache.loaded) {
                     unitFrames[type][facing][frame] = Image.createImage(unitFrames[type][0][frame], 0, 0, unitFrames[type][0][frame].getWidth(), unitFrames[type][0][frame].getHeight(), 2);
                  } else {
                     unitFrames[type][facing][frame] = unitFrames[type][0][frame];
                  }
               }
            }
         }
      }

      if(moveImages == null) {
         moveImages = new Image[9][2][2];

         for(int type = 0; type < moveImages.length; ++type) {
            for(int facing = 0; facing < moveImages[0].length; ++facing) {
               for(int frame = 0; frame < moveImages[0][0].length; ++frame) {
                  if(facing == 0) {
                     // Types other than 0, 1 and 5 have one move image, reused for both frames.
                     if(type != 0 && type != 1 && type != 5) {
                        moveImages[type][facing][frame] = ImageCache.getImage(new StringBuffer().append("move_").append(type).append("_").append(facing).append("_").append(0).append("").toString());
                     } else {
                        moveImages[type][facing][frame] = ImageCache.getImage(new StringBuffer().append("move_").append(type).append("_").append(facing).append("_").append(frame).append("").toString());
                     }
                  } else if(!ImageCache.loaded) {
                     moveImages[type][facing][frame] = Image.createImage(moveImages[type][0][frame], 0, 0, moveImages[type][0][frame].getWidth(), moveImages[type][0][frame].getHeight(), 2);
                  } else {
                     moveImages[type][facing][frame] = moveImages[type][0][frame];
                  }
               }
            }
         }
      }

      String fogName;
      if(fogImg == null) {
         // The fog image depends on selectedSide; for any value other than 0 or 1 it stays null
         // and drawImageAt skips it. Because only fogImg is checked, the side at first load
         // decides the image until releaseImages clears it.
         if(BattleState.selectedSide == 0) {
            fogName = "hiden";
            fogImg = ImageCache.getImage(fogName);
         } else if(BattleState.selectedSide == 1) {
            fogName = "fog";
            fogImg = ImageCache.getImage(fogName);
         }
      }

      if(loadingIcon == null) {
         loadingIcon = ImageCache.getImage("ZhuangZaiIco");
      }

      int i;
      int j;
      if(attackFrames == null) {
         // Fire image counts per type are 4, 4, 2, 3, 3, 4, 5 and 5; the loop below loads types 0
         // to 6 only.
         attackFrames = new Image[][][]{new Image[4][2], new Image[4][2], new Image[2][2], new Image[3][2], new Image[3][2], new Image[4][2], new Image[5][2], new Image[5][2]};

         for(i = 0; i < attackFrames.length - 1; ++i) {
            for(j = 0; j < attackFrames[i].length; ++j) {
               attackFrames[i][j][0] = ImageCache.getImage(new StringBuffer().append("attack_fire_").append(i).append("_").append(j).append("_left").toString());
               if(!ImageCache.loaded) {
                  attackFrames[i][j][1] = Image.createImage(attackFrames[i][j][0], 0, 0, attackFrames[i][j][0].getWidth(), attackFrames[i][j][0].getHeight(), 2);
               } else {
                  attackFrames[i][j][1] = attackFrames[i][j][0];
               }
            }
         }

         // The last type shares the fire frames of the previous one
         for(i = 0; i < attackFrames[7].length; ++i) {
            attackFrames[7][i][0] = attackFrames[6][i][0];
            attackFrames[7][i][1] = attackFrames[6][i][1];
         }
      }

      if(blowFrames == null) {
         blowFrames = new Image[7];

         for(i = 0; i < blowFrames.length; ++i) {
            blowFrames[i] = ImageCache.getImage(new StringBuffer().append("blow_").append(i).append("").toString());
         }
      }

      // Rebuilt on every call, unlike the other groups.
      dustImages = new Image[3][2];

      for(i = 0; i < dustImages.length; ++i) {
         for(j = 0; j < dustImages[0].length; ++j) {
            if(j == 0) {
               dustImages[i][j] = ImageCache.getImage(new StringBuffer().append("dust_").append(i).append("_").append(j).toString());
            } else if(!ImageCache.loaded) {
               dustImages[i][j] = Image.createImage(dustImages[i][0], 0, 0, dustImages[i][0].getWidth(), dustImages[i][0].getHeight(), 2);
            } else {
               dustImages[i][j] = dustImages[i][0];
            }
         }
      }

      // Shell impacts reuse blowFrames 0, 3, 4, 5 and 6, so this must run after blowFrames is
      // loaded.
      if(explodeFrames == null) {
         explodeFrames = new Image[5];
         explodeFrames[0] = blowFrames[0];
         explodeFrames[1] = blowFrames[3];
         explodeFrames[2] = blowFrames[4];
         explodeFrames[3] = blowFrames[5];
         explodeFrames[4] = blowFrames[6];
      }

      if(gunfireFrames == null) {
         gunfireFrames = new Image[5];
         gunfireFrames[0] = ImageCache.getImage("gunfire_0");
         // Four files fill five slots: slot 3 repeats slot 1.
         gunfireFrames[3] = gunfireFrames[1] = ImageCache.getImage("gunfire_1");
         gunfireFrames[2] = ImageCache.getImage("gunfire_2");
         gunfireFrames[4] = ImageCache.getImage("gunfire_3");
      }

      if(plusIcons == null) {
         plusIcons = new Image[2];

         for(i = 0; i < plusIcons.length; ++i) {
            plusIcons[i] = ImageCache.getImage(new StringBuffer().append("plus_").append(i).toString());
         }
      }

      if(reduceIcon == null) {
         reduceIcon = ImageCache.getImage("reduce");
      }

      if(tripTipImgs == null) {
         tripTipImgs = new Image[2];

         for(i = 0; i < tripTipImgs.length; ++i) {
            // Slot 1 holds the mirrored tip, used when the ambush tip has to sit to the right of
            // the cell.
            if(i == 0) {
               tripTipImgs[i] = ImageCache.getImage(new StringBuffer().append("tripTip_").append(i).append("").toString());
            } else if(!ImageCache.loaded) {
               tripTipImgs[i] = Image.createImage(tripTipImgs[0], 0, 0, tripTipImgs[0].getWidth(), tripTipImgs[0].getHeight(), 2);
            } else {
               tripTipImgs[i] = tripTipImgs[0];
            }
         }
      }

      if(tripFontImg == null) {
         tripFontImg = ImageCache.getImage("tripFont");
      }

      if(tripIcon == null) {
         tripIcon = ImageCache.getImage("tripIco");
      }

      if(noAmmoIcon == null) {
         noAmmoIcon = ImageCache.getImage("noAmmo");
      }

      if(noAmmoIcon == null) {
         if(BattleState.debugEnabled) {
            System.out.println(" noAmmoImg null ");
         }
      } else if(BattleState.debugEnabled) {
         System.out.println(" noAmmoImg ok ");
      }

   }

   /**
    * Standby pose: frame 2 of the type's sprites, clipped to the unit's cell.
    */
   private void drawStatic(Painter painter) {
      painter.setClip(this.pixelX, this.pixelY, this.cellSize, this.cellSize);
      this.drawSprite(unitFrames[this.unitType][this.direction][2], this.pixelX, this.pixelY, painter.LEFT | painter.TOP, this.direction);
   }

   /**
    * Pose for state 6: the sprite for the current frameIndex, clipped to the cell.
    */
   private void drawBlink(Painter painter) {
      painter.setClip(this.pixelX, this.pixelY, this.cellSize, this.cellSize);
      this.drawSprite(unitFrames[this.unitType][this.direction][this.frameIndex], this.pixelX, this.pixelY, painter.TOP | painter.LEFT, this.direction);
   }

   /**
    * While fire frames remain, the body strip is drawn shifted by attackOffsets away from the
    * facing (right for facing 0, left for facing 1) and the foot strip unshifted. After that, the
    * idle split pose is used during the shell phase.
    */
   private void drawAttackPose(Painter painter) {
      if(this.attackFrame < this.attackFrameCount) {
         // Body recoils while the feet stay in place
         painter.setClip(this.pixelX - attackOffsets[this.unitType][this.attackFrame] * (this.direction == 0?-1:1), this.pixelY, this.cellSize, bodyHeight[this.unitType]);
         this.drawSprite(unitFrames[this.unitType][this.direction][this.frameIndex], this.pixelX - attackOffsets[this.unitType][this.attackFrame] * (this.direction == 0?-1:1), this.pixelY, painter.TOP | painter.LEFT, this.direction);
         painter.setClip(this.pixelX, this.pixelY + (this.bodyWidth - footHeight[this.unitType]), this.cellSize, footHeight[this.unitType]);
         this.drawSprite(unitFrames[this.unitType][this.direction][this.frameIndex], this.pixelX, this.pixelY, painter.TOP | painter.LEFT, this.direction);
      } else {
         this.drawSplit(painter);
      }

   }

   /**
    * Shell phase of an attack: for blowFrame 0 to 4 it draws an impact at the target cell, using
    * gunfireFrames and gunfireOffsets for types 0 and 2 and explodeFrames and shellOffsets for the
    * rest, the same split that update uses for screen shake and smoke.
    */
   private void drawShell(Painter painter) {
      painter.setClip(0, 0, screen.mapWidthPx, screen.mapHeightPx);
      if(this.blowFrame < 5) {
         if(this.unitType != 0 && this.unitType != 2) {
            this.drawImageAt(explodeFrames[this.blowFrame], this.targetX * this.cellSize + shellOffsets[this.blowFrame][0], this.targetY * this.cellSize + shellOffsets[this.blowFrame][1], painter.TOP | painter.LEFT);
         } else {
            this.drawImageAt(gunfireFrames[this.blowFrame], this.targetX * this.cellSize + gunfireOffsets[this.blowFrame][0], this.targetY * this.cellSize + gunfireOffsets[this.blowFrame][1], painter.TOP | painter.LEFT);
         }
      }
   }

   /**
    * Death blast over the unit's cell for dyingIndex 0 to 6, offset by blowOffsets; it is clipped
    * to the whole map, so it may spill past the cell.
    */
   private void drawExplosion(Painter painter) {
      painter.setClip(0, 0, screen.mapWidthPx, screen.mapHeightPx);
      if(this.dyingIndex < this.dyingFrameCount) {
         this.drawImageAt(blowFrames[this.dyingIndex], this.pixelX + blowOffsets[this.dyingIndex][0], this.pixelY + blowOffsets[this.dyingIndex][1], painter.TOP | painter.LEFT);
      }

   }

   /**
    * Dust behind a walking unit for move frames 0 to 2 only, so frame 3 of types 0 and 1 has none.
    * Facing 0 puts it at the right edge of the cell and facing 1 at the left edge minus the image
    * width; types 2 and up are pulled 5 pixels inward. Example: type 3 facing 0 at moveFrame 0
    * draws dustImages[0] at pixelX + 20, pixelY + 7.
    */
   private void drawDust(Painter painter) {
      if(this.moveFrame < 3) {
         if(this.unitType < 2) {
            this.drawSprite(dustImages[dustFrames[0][this.moveFrame]][this.direction], this.pixelX + this.cellSize * (this.direction == 0?1:0) - (this.direction == 0?0:1) * dustImages[dustFrames[0][this.moveFrame]][this.direction].getWidth(), this.pixelY + this.cellSize - dustOffsets[dustFrames[0][this.moveFrame]][1], painter.TOP | painter.LEFT, this.direction);
         } else {
            this.drawSprite(dustImages[dustFrames[1][this.moveFrame]][this.direction], this.pixelX + this.cellSize * (this.direction == 0?1:0) + 5 * (this.direction == 0?-1:1) - (this.direction == 0?0:1) * dustImages[dustFrames[1][this.moveFrame]][this.direction].getWidth(), this.pixelY + this.cellSize - dustOffsets[dustFrames[1][this.moveFrame]][1], painter.TOP | painter.LEFT, this.direction);
         }
      }

   }

   /**
    * Draws the state's overlay on top of the unit pose and needs the painter that draw stored.
    * Dust, fire and refill numbers check visible; the shell, the damage number, the explosion and
    * the ambush tip do not.
    */
   public final void drawEffects(Painter painter) {
      painter.setClip(0, 0, screen.mapWidthPx, screen.mapHeightPx);
      switch(this.state) {
      case 1:
         if(this.visible) {
            this.drawDust(painter);
         }
         return;
      case 2:
         // During fire frames, each attackData entry places one fire sprite, with its x offset
         // mirrored by facing and its bottom set attackData[..][2] pixels above the cell bottom.
         // Once the frames end, the shell is drawn instead.
         if(this.attackFrame < this.attackFrameCount) {
            if(this.visible) {
               if(attackData[this.unitType][this.attackFrame] != null) {
                  int length = attackData[this.unitType][this.attackFrame].length;
                  for(int i = 0; i < length; ++i) {
                     Image fire = attackFrames[this.unitType][attackData[this.unitType][this.attackFrame][i][0]][this.direction];
                     if(fire != null) {
                        this.drawSprite(fire, this.pixelX + attackData[this.unitType][this.attackFrame][i][1] * (this.direction == 0?-1:1), this.pixelY + (this.cellSize - attackData[this.unitType][this.attackFrame][i][2]) - fire.getHeight(), painter.TOP | painter.LEFT, this.direction);
                     }
                  }
                  return;
               }

               if(BattleState.debugEnabled) {
                  System.out.println("ATTACK_FIRE_COR[type][attackAnimationFrame] = null");
               }
            }
            return;
         }

         this.drawShell(painter);
         return;
      case 3:
         // The explosion replaces the damage number only when the damage is lethal and the number
         // has finished rising (shotFrame above 6).
         if(this.pendingDamage >= this.troops && this.shotFrame > 6) {
            this.drawExplosion(painter);
            return;
         }

         // The icon and number rise 2 pixels per shot frame: 10 pixels below the corner at frame
         // 0, level with it at frame 5 and 2 above it at frame 6.
         this.drawImageAt(reduceIcon, this.pixelX, this.pixelY + (5 - this.shotFrame) * 2 + 3, painter.TOP | painter.LEFT);
         this.drawNumber(painter, screen.largeNumberImages[0], this.pendingDamage, this.pixelX + reduceIcon.getWidth(), this.pixelY + (5 - this.shotFrame) * 2);
         return;
      case 5:
         if(this.visible) {
            // Heal and ammo numbers rise on their own frame counters; when both are shown, the
            // ammo line sits one digit height plus 2 pixels lower.
            if(this.healAmount > 0 && this.ammoAmount > 0) {
               this.drawImageAt(plusIcons[0], this.pixelX, this.pixelY + (5 - this.healFrame) * 2 + 3, painter.TOP | painter.LEFT);
               this.drawNumber(painter, screen.largeNumberImages[2], this.healAmount, this.pixelX + plusIcons[0].getWidth(), this.pixelY + (5 - this.healFrame) * 2);
               this.drawImageAt(plusIcons[1], this.pixelX, this.pixelY + (5 - this.ammoFrame) * 2 + 3 + screen.largeNumberImages[1].getHeight() + 2, painter.TOP | painter.LEFT);
               this.drawNumber(painter, screen.largeNumberImages[1], this.ammoAmount, this.pixelX + plusIcons[1].getWidth(), this.pixelY + (5 - this.ammoFrame) * 2 + screen.largeNumberImages[1].getHeight() + 2);
               return;
            }

            if(this.healAmount > 0) {
               this.drawImageAt(plusIcons[0], this.pixelX, this.pixelY + (5 - this.healFrame) * 2 + 3, painter.TOP | painter.LEFT);
               this.drawNumber(painter, screen.largeNumberImages[2], this.healAmount, this.pixelX + plusIcons[0].getWidth(), this.pixelY + (5 - this.healFrame) * 2);
               return;
            }

            // Ammo alone breaks out of the switch to the shared ammo drawing at the end, as state
            // 6 does when visible.
            if(this.ammoAmount > 0) {
               break;
            }
         }
         return;
      case 6:
         if(this.visible) {
            break;
         }
         return;
      case 7:
         painter.setClip(0, 0, screen.mapWidthPx, screen.mapHeightPx);
         int tipX;
         int tipY;
         // The ambush tip sits left of the ambush cell if there is room, else right of it
         if(this.ambushCellX * 25 > tripTipImgs[0].getWidth()) {
            tipX = this.ambushCellX * 25 - tripTipImgs[0].getWidth();
            tipY = this.ambushCellY * 25 + (25 - tripTipImgs[0].getHeight()) / 2;
            this.drawSprite(tripTipImgs[0], tipX, tipY, painter.LEFT | painter.TOP, 0);
         } else {
            tipX = this.ambushCellX * 25 + 25;
            tipY = this.ambushCellY * 25 + (25 - tripTipImgs[1].getHeight()) / 2;
            this.drawSprite(tripTipImgs[1], tipX, tipY, painter.LEFT | painter.TOP, 1);
         }

         this.drawImageAt(tripIcon, tipX + 8, tipY + 3, painter.LEFT | painter.TOP);
         this.drawImageAt(tripFontImg, tipX + 14, tipY + 2, painter.LEFT | painter.TOP);
         return;
      default:
         return;
      }

      // Ammo refill only
      this.drawImageAt(plusIcons[1], this.pixelX, this.pixelY + (5 - this.ammoFrame) * 2 + 3, painter.TOP | painter.LEFT);
      this.drawNumber(painter, screen.largeNumberImages[1], this.ammoAmount, this.pixelX + plusIcons[1].getWidth(), this.pixelY + (5 - this.ammoFrame) * 2);
   }

   /**
    * Shows the troop count as small digits, and only once it drops below 100.
    */
   private void drawHealthBar(Painter painter) {
      if(this.troops < 100) {
         this.drawNumber(painter, screen.smallNumberImages[0], this.troops, this.pixelX + this.hpBarOffsetX[0], this.pixelY + this.hpBarOffsetY[0]);
      }
   }

   /**
    * Pose for state 5: the current frameIndex sprite clipped to the 25 pixel cell.
    */
   private void drawRest(Painter painter) {
      painter.setClip(this.pixelX, this.pixelY, 25, 25);
      this.drawSprite(unitFrames[this.unitType][this.direction][this.frameIndex], this.pixelX, this.pixelY, painter.TOP | painter.LEFT, this.direction);
   }

   /**
    * Pose drawn in state 3 until the death blast starts.
    */
   private void drawDead(Painter painter) {
      painter.setClip(this.pixelX, this.pixelY, 25, 25);
      this.drawSprite(unitFrames[this.unitType][this.direction][this.frameIndex], this.pixelX, this.pixelY, painter.TOP | painter.LEFT, this.direction);
   }

   /**
    * Walking pose: the body strip comes from unitFrames and the foot strip from moveImages,
    * shifted up by frameSteps times footHeight so the clip shows one band. Example: type 3 at
    * moveFrame 1 has step 2 and footHeight 5, so the image is drawn 10 pixels higher and its third
    * band shows.
    */
   private void drawMoving(Painter painter) {
      if(this.unitType < 2) {
         // Infantry bob up and down while walking
         painter.setClip(this.pixelX, this.pixelY + (this.moveFrame + 1) % 2, this.cellSize, bodyHeight[this.unitType] - (this.moveFrame + 1) % 2);
         this.drawSprite(unitFrames[this.unitType][this.direction][this.frameIndex], this.pixelX, this.pixelY + (this.moveFrame + 1) % 2, painter.TOP | painter.LEFT, this.direction);
      } else {
         painter.setClip(this.pixelX, this.pixelY, this.cellSize, bodyHeight[this.unitType]);
         this.drawSprite(unitFrames[this.unitType][this.direction][this.frameIndex], this.pixelX, this.pixelY, painter.TOP | painter.LEFT, this.direction);
      }

      painter.setClip(this.pixelX, this.pixelY + (this.bodyWidth - footHeight[this.unitType]), this.cellSize, footHeight[this.unitType]);
      this.drawSprite(moveImages[this.unitType][this.direction][this.frameIndex], this.pixelX, this.pixelY + (this.bodyWidth - footHeight[this.unitType]) - frameSteps[this.unitType][this.moveFrame] * footHeight[this.unitType], painter.TOP | painter.LEFT, this.direction);
   }

   // Draws a number digit by digit from a strip of ten glyphs
   private void drawNumber(Painter painter, Image digits, int value, int x, int y) {
      // The do-while always yields at least one digit, so 0 prints as 0; for 305 the divisor ends
      // at 1000 with three digits.
      int digitCount = 0;
      int divisor = 1;
      do {
         ++digitCount;
         divisor *= 10;
      } while(value / divisor != 0);

      int digitWidth = digits.getWidth() / 10;
      int digitHeight = digits.getHeight();
      // Digits go from most significant: the divisor drops to 100, 10 and 1, giving 3, 0 and 5 for
      // 305. Each glyph is a clip window one digitWidth wide with the strip shifted left by digit
      // times digitWidth, and digits are spaced digitWidth + 1 apart.
      for(int i = 0; i < digitCount; ++i) {
         divisor /= 10;
         int digit = value / divisor;
         value -= digit * divisor;
         painter.setClip(x + i * (digitWidth + 1), y, digitWidth, digitHeight);
         this.drawImageAt(digits, x + i * (digitWidth + 1) - digit * digitWidth, y, painter.LEFT | painter.TOP);
      }

      // Leaves the clip covering the whole map rather than the last digit.
      painter.setClip(0, 0, screen.mapWidthPx, screen.mapHeightPx);
   }

   /**
    * Pose for state 7, shown while the ambush tip is up.
    */
   private void drawHurt(Painter painter) {
      painter.setClip(this.pixelX, this.pixelY, 25, 25);
      this.drawSprite(unitFrames[this.unitType][this.direction][this.frameIndex], this.pixelX, this.pixelY, painter.TOP | painter.LEFT, this.direction);
   }

   /**
    * Idle pose: the upper 20 pixels are drawn idleFrame (0 or 1) pixels lower while the bottom
    * 5-pixel strip stays put, giving a one-pixel bob as update toggles idleFrame.
    */
   private void drawSplit(Painter painter) {
      painter.setClip(this.pixelX, this.pixelY + this.idleFrame, this.cellSize, this.bodyWidth - 5);
      this.drawSprite(unitFrames[this.unitType][this.direction][this.frameIndex], this.pixelX, this.pixelY + this.idleFrame, painter.TOP | painter.LEFT, this.direction);
      painter.setClip(this.pixelX, this.pixelY + (this.bodyWidth - 5), this.cellSize, 5);
      this.drawSprite(unitFrames[this.unitType][this.direction][this.frameIndex], this.pixelX, this.pixelY, painter.TOP | painter.LEFT, this.direction);
   }

   /**
    * Drops every shared image reference, so loadImages must run again before any unit is drawn. It
    * expects every group to be loaded. Since fogImg is cleared too, the next load picks the fog
    * image for the selectedSide current at that time.
    */
   public static void releaseImages() {
      for(int i = 0; i < unitFrames.length; ++i) {
         for(int j = 0; j < unitFrames[0].length; ++j) {
            unitFrames[i][j] = null;
         }
      }

      unitFrames = null;

      for(int i = 0; i < moveImages.length; ++i) {
         for(int j = 0; j < moveImages[0].length; ++j) {
            moveImages[i][j] = null;
         }
      }

      moveImages = null;
      fogImg = null;
      loadingIcon = null;

      for(int i = 0; i < attackFrames.length - 1; ++i) {
         for(int j = 0; j < attackFrames[i].length; ++j) {
            attackFrames[i][j] = null;
         }
      }

      // Type 7's entries alias type 6's, so they are nulled separately after the loop, which stops
      // before the last type.
      for(int i = 0; i < attackFrames[7].length; ++i) {
         attackFrames[7][i] = null;
      }

      attackFrames = null;

      for(int i = 0; i < blowFrames.length; ++i) {
         blowFrames[i] = null;
      }

      blowFrames = null;

      for(int i = 0; i < dustImages.length; ++i) {
         for(int j = 0; j < dustImages[0].length; ++j) {
            dustImages[i][j] = null;
         }
      }

      dustImages = null;
      explodeFrames[0] = null;
      explodeFrames[1] = null;
      explodeFrames[2] = null;
      explodeFrames[3] = null;
      explodeFrames[4] = null;
      explodeFrames = null;
      gunfireFrames[0] = null;
      gunfireFrames[1] = null;
      gunfireFrames[3] = null;
      gunfireFrames[2] = null;
      gunfireFrames[4] = null;
      gunfireFrames = null;

      for(int i = 0; i < plusIcons.length; ++i) {
         plusIcons[i] = null;
      }

      plusIcons = null;
      reduceIcon = null;

      for(int i = 0; i < tripTipImgs.length; ++i) {
         tripTipImgs[i] = null;
      }

      tripTipImgs = null;
      tripFontImg = null;
      tripIcon = null;
      noAmmoIcon = null;
   }

   /**
    * Renders the unit's pose for its state and the overlays tied to its body: fog for hidden
    * units, the troop number, the loading and no-ammo icons and the screen's fog for the cell.
    * Nothing is drawn while the unit is invisible, dead or paused. The painter is kept in graphics
    * for the drawing helpers and for drawEffects.
    */
   public final void draw(Painter painter) {
      this.graphics = painter;
      if(this.visible && !this.dead && !this.paused) {
         switch(this.state) {
         case 0:
            this.drawSplit(painter);
            break;
         case 1:
            this.drawMoving(painter);
            break;
         case 2:
            this.drawAttackPose(painter);
            break;
         case 3:
            // In state 3 the body disappears once the death blast starts (dyingIndex above 0).
            if(this.dyingIndex == 0) {
               this.drawDead(painter);
            }
            break;
         case 4:
            this.drawStatic(painter);
            break;
         case 5:
            this.drawRest(painter);
            break;
         case 6:
            this.drawBlink(painter);
            break;
         case 7:
            this.drawHurt(painter);
            break;
         default:
            break;
         }

         if(this.hidden && this.state != 1) {
            painter.setClip(this.pixelX, this.pixelY, this.cellSize, this.cellSize);
            this.drawImageAt(fogImg, this.pixelX, this.pixelY, painter.LEFT | painter.TOP);
         }

         this.drawHealthBar(painter);
         // The loading and no-ammo icons vanish once the death blast starts; type 8 never shows
         // the no-ammo icon.
         if(this.state != 3 || this.dyingIndex == 0) {
            if(this.stackedUnit != null) {
               painter.setClip(this.pixelX, this.pixelY, this.cellSize, this.cellSize);
               this.drawImageAt(loadingIcon, this.pixelX, this.pixelY + (this.cellSize - loadingIcon.getHeight()), painter.LEFT | painter.TOP);
            }

            if(this.unitType != 8 && this.ammo < this.ammoPerShot) {
               painter.setClip(this.pixelX, this.pixelY, this.cellSize, this.cellSize);
               this.drawImageAt(noAmmoIcon, this.pixelX, this.pixelY + (this.cellSize - noAmmoIcon.getHeight()), painter.LEFT | painter.TOP);
            }
         }

         screen.drawFog(painter, this.cellX, this.cellY);
      }

   }

   /**
    * Start-of-turn reset: clears the moved and waiting flags and returns the unit to idle.
    */
   public final void resetTurn() {
      this.hasMoved = false;
      this.waiting = false;
      this.state = 0;
   }

   /**
    * Advances the current state by one tick. States 1, 2, 3, 6 and 7 end by calling
    * screen.control.onAnimationEnd(), while state 5 returns to idle or standby without it. After
    * states 3, 5 and 6, a unit with waiting set goes to standby state 4 instead of idle.
    */
   public final void update() {
      switch(this.state) {
      case 0:
         if(this.idleTick < this.idleTickMax) {
            ++this.idleTick;
         } else {
            this.idleTick = 0;
            // idleFrame flips between 0 and 1 each time the tick counter wraps.
            this.idleFrame = ++this.idleFrame % 2;
         }
         break;
      case 1:
         if(this.moveTick < this.moveTickMax) {
            ++this.moveTick;
         } else {
            this.moveTick = 0;
            // frameCount is set by startMove and is 0 before the first walk, so this line needs
            // startMove to have run.
            this.moveFrame = ++this.moveFrame % this.frameCount;
         }

         // Each tick moves 8 pixels toward the step's cell; within 8 pixels the unit snaps onto
         // the cell and asks advancePath for the next step. Example: from x 0 to a cell at 25 the
         // unit goes to 8, 16 and 24, then snaps to 25, so one cell takes four ticks.
         switch(this.moveDirection) {
         case 0:
            if(this.pixelX > this.currentStep.cellX * this.cellSize + 8) {
               this.pixelX -= 8;
            } else {
               this.pixelX = this.currentStep.cellX * this.cellSize;
               if(!this.advancePath()) {
                  this.finishMove();
               }
            }
            break;
         case 1:
            if(this.pixelX < this.currentStep.cellX * this.cellSize - 8) {
               this.pixelX += 8;
            } else {
               this.pixelX = this.currentStep.cellX * this.cellSize;
               if(!this.advancePath()) {
                  this.finishMove();
               }
            }
            break;
         case 2:
            if(this.pixelY > this.currentStep.cellY * this.cellSize + 8) {
               this.pixelY -= 8;
            } else {
               this.pixelY = this.currentStep.cellY * this.cellSize;
               if(!this.advancePath()) {
                  this.finishMove();
               }
            }
            break;
         case 3:
            if(this.pixelY < this.currentStep.cellY * this.cellSize - 8) {
               this.pixelY += 8;
            } else {
               this.pixelY = this.currentStep.cellY * this.cellSize;
               if(!this.advancePath()) {
                  this.finishMove();
               }
            }
         }

         // The cursor tracks the walking unit under the same turn rules as finishMove.
         if(!BattleState.paused) {
            if(BattleState.myTurn || screen.waitOnTurnEnd && !BattleState.myTurn) {
               MapCursorView.cursorPixelX = this.pixelX;
               MapCursorView.cursorPixelY = this.pixelY;
            }
         } else if(screen.waitOnTurnEnd) {
            MapCursorView.cursorPixelX = this.pixelX;
            MapCursorView.cursorPixelY = this.pixelY;
         }

         if(BattleState.viewSide == 0 && this.key.charAt(0) == '\u9ed1' || BattleState.viewSide == 1 && this.key.charAt(0) == '\u767d') {
            byte[][] moveMap = BattleState.viewSide == 0?BattleState.whiteMoveMap:BattleState.blackMoveMap;
            // Only keys of the mark paired with viewSide update visibility while walking. They
            // read the other mark's sight map at the cell under the top-left pixel.
            this.visible = moveMap[this.pixelY / this.cellSize][this.pixelX / this.cellSize] != 0;
         }
         break;
      case 2:
         if(this.attackTick < this.attackTickMax) {
            ++this.attackTick;
            return;
         }

         // Fire frames advance every 3 ticks; once attackFrame reaches attackFrameCount, the shell
         // phase starts.
         if(this.attackFrame < this.attackFrameCount) {
            this.attackFrame++;
            this.attackTick = 0;
            break;
         }

         // In the shell phase the cursor is moved to the target cell on every tick, under the same
         // turn rules.
         if(!BattleState.paused) {
            if(BattleState.myTurn || screen.waitOnTurnEnd && !BattleState.myTurn) {
               MapCursorView.cursorPixelX = this.targetX * this.cellSize;
               MapCursorView.cursorPixelY = this.targetY * this.cellSize;
               MapCursorView.syncCursorFromPixel();
            }
         } else if(screen.waitOnTurnEnd) {
            MapCursorView.cursorPixelX = this.targetX * this.cellSize;
            MapCursorView.cursorPixelY = this.targetY * this.cellSize;
            MapCursorView.syncCursorFromPixel();
         }

         if(this.blowTick < this.blowTickMax) {
            ++this.blowTick;
            break;
         }

         this.blowTick = 0;
         // blowFrame counts from 0 to 5, advancing every 3 ticks; types other than 0 and 2 shake
         // the screen as the first shell frame is passed.
         if(this.blowFrame < 5) {
            if(this.blowFrame == 0 && this.unitType != 0 && this.unitType != 2) {
               screen.startShake();
            }

            this.blowFrame++;
            break;
         }

         // Each finished attack spends ammoPerShot from ammo. Below ammoPerShot, draw shows the
         // no-ammo icon and resolveAttack allows no strike-back.
         this.ammo -= this.ammoPerShot;
         this.idle();
         // Types other than 0 and 2 leave smoke at the target, and a crater where the tile value
         // is below levelTable[selectedSide][2].
         if(this.unitType != 0 && this.unitType != 2) {
            screen.addSmoke(this.targetX, this.targetY);
            if(BattleState.mapTiles[this.targetY][this.targetX] < MapData.levelTable[BattleState.selectedSide][2]) {
               BattleState.craters[this.targetY][this.targetX] = true;
            }
         }

         screen.control.onAnimationEnd();
         break;
      case 3:
         if(this.shotTick < this.shotTickMax) {
            ++this.shotTick;
            return;
         }

         // shotFrame counts to 7, advancing every 2 ticks while the damage number rises; after
         // that the damage is applied or the death sequence runs.
         if(this.shotFrame > 6) {
            // A unit survives only if pendingDamage is strictly below troops, so 40 damage on 40
            // troops kills. Survivors lose the damage here and not earlier.
            if(this.pendingDamage < this.troops) {
               this.troops -= this.pendingDamage;
               screen.control.onAnimationEnd();
               if(!this.waiting) {
                  this.idle();
               } else {
                  this.state = 4;
               }
            } else if(this.dyingTick < this.dyingTickMax) {
               ++this.dyingTick;
            } else if(this.dyingIndex < this.dyingFrameCount) {
               if(this.dyingIndex == 0 && this.unitType != 0 && this.unitType != 2) {
                  screen.startShake();
               }

               ++this.dyingIndex;
               this.dyingTick = 0;
            } else {
               BattleState.boardUnitIds[this.cellY][this.cellX] = null;
               this.troops = 0;
               this.dead = true;
               this.idle();
               if(this.stackedUnit != null) {
                  this.stackedUnit.troops = 0;
                  this.stackedUnit.dead = true;
               }

               BattleState.markReachable((this.key.charAt(0) == '\u767d'?0:1));
               screen.control.onAnimationEnd();
            }
         } else {
            ++this.shotFrame;
            this.shotTick = 0;
         }
         break;
      case 5:
         // Heal and ammo counters run side by side, each advancing every 2 ticks up to 7. The
         // state ends only when both are past 6, after about 14 ticks, and no onAnimationEnd is
         // sent.
         if(this.healTick < this.healTickMax) {
            ++this.healTick;
         } else if(this.healFrame <= 6) {
            this.healTick = 0;
            ++this.healFrame;
         }

         if(this.ammoTick < this.ammoTickMax) {
            ++this.ammoTick;
         } else if(this.ammoFrame <= 6) {
            this.ammoTick = 0;
            ++this.ammoFrame;
         }

         if(this.ammoFrame > 6 && this.healFrame > 6) {
            if(this.waiting) {
               this.state = 4;
            } else {
               this.idle();
            }
         }
         break;
      case 6:
         // Ammo-only refill: the number rises while ammoFrame counts to 7, advancing every 2
         // ticks.
         if(this.ammoTick < this.ammoTickMax) {
            ++this.ammoTick;
            return;
         }

         if(this.ammoFrame > 6) {
            // Unlike healAndAmmo, which credits at once, addAmmo credits ammo only after the counter
            // passes frame 6.
            this.ammo += this.ammoAmount;
            // phaseCounter grows by the same amount, as it does in healAndAmmo.
            screen.phaseCounter += this.ammoAmount;
            if(this.waiting) {
               this.state = 4;
            } else {
               this.idle();
            }

            screen.control.onAnimationEnd();
         } else {
            this.ammoTick = 0;
            ++this.ammoFrame;
         }
         break;
      case 7:
         // The ambush tip stays for 26 calls: 25 that count and the one that ends it.
         if(this.ambushTick < 25) {
            ++this.ambushTick;
            return;
         }

         this.idle();
         screen.control.onAnimationEnd();
      }

   }

   /**
    * Puts the unit at a cell and its pixel corner without touching boardUnitIds or hidden;
    * placeOnMap is the variant that updates the board.
    */
   public final void setCell(int column, int row) {
      this.cellX = column;
      this.cellY = row;
      this.pixelX = column * this.cellSize;
      this.pixelY = row * this.cellSize;
   }

   /**
    * Ends the unit's action with no animation. State 4 shows the standby frame, and waiting makes
    * later hurt or refill animations return to standby instead of idle. The controller is told at
    * once.
    */
   public final void standBy() {
      if(BattleState.debugEnabled) {
         System.out.println(new StringBuffer().append(this.key).append("待机").toString());
      }

      this.state = 4;
      this.waiting = true;
      screen.control.onAnimationEnd();
   }

   /**
    * Starts the ammo-only refill animation (state 6); the amount is added to ammo only when the
    * animation ends in update.
    */
   public final void addAmmo(int amount) {
      if(BattleState.debugEnabled) {
         System.out.println(new StringBuffer().append(this.key).append("加").append(amount).append("弹药").toString());
      }

      this.state = 6;
      this.ammoAmount = amount;
      this.ammoFrame = 0;
      this.ammoTick = 0;
   }

   /**
    * Starts the attack animation toward (column, row). The cursor jumps to the attacker under the
    * usual turn rules, the target is stored for the shell and the crater, and the fire and shell
    * counters restart.
    */
   public final void startAttack(int column, int row) {
      if(BattleState.debugEnabled) {
         System.out.println(new StringBuffer().append(this.key).append("攻击").append(column).append("_").append(row).toString());
      }

      if(!BattleState.paused) {
         if(BattleState.myTurn || !BattleState.myTurn && screen.waitOnTurnEnd) {
            MapCursorView.cursorPixelX = this.cellX * this.cellSize;
            MapCursorView.cursorPixelY = this.cellY * this.cellSize;
            MapCursorView.syncCursorFromPixel();
         }
      } else if(screen.waitOnTurnEnd) {
         MapCursorView.cursorPixelX = this.cellX * this.cellSize;
         MapCursorView.cursorPixelY = this.cellY * this.cellSize;
         MapCursorView.syncCursorFromPixel();
      }

      this.targetX = column;
      this.targetY = row;
      this.state = 2;
      this.attackFrame = 0;
      this.attackTick = 0;
      // attackData has rows only for types 0 to 7. Type 8 keeps its current attackFrameCount,
      // which the constructor sets to 0, so it goes straight to the shell phase.
      if(this.unitType < 8) {
         this.attackFrameCount = attackData[this.unitType].length;
      }

      this.blowFrame = 0;
      this.blowTick = 0;
   }

   /**
    * Starts the combined heal and ammo animation (state 5), with both numbers rising from frame 0.
    */
   public final void healAndAmmo(int heal, int ammo) {
      if(BattleState.debugEnabled) {
         System.out.println(new StringBuffer().append(this.key).append("加").append(heal).append("血,加").append(ammo).append("弹药").toString());
      }

      this.state = 5;
      this.healAmount = heal;
      this.ammoAmount = ammo;
      // Both amounts are credited immediately, and the animation only displays them. ammo takes the
      // ammo amount and troops take the heal amount.
      this.ammo += this.ammoAmount;
      screen.phaseCounter += this.ammoAmount;
      this.troops += this.healAmount;
      this.healFrame = 0;
      this.healTick = 0;
      this.ammoFrame = 0;
      this.ammoTick = 0;
   }

   /**
    * Starts the hurt animation (state 3) for the given damage. troops is not touched here; update
    * decides survival or death once the number has risen. The dying counters are reset so that a
    * lethal hit plays the blast from the start.
    */
   public final void takeDamage(int damage) {
      if(BattleState.debugEnabled) {
         System.out.println(new StringBuffer().append(this.key).append("受伤").append(damage).toString());
      }

      if(this.troops <= damage && BattleState.debugEnabled) {
         System.out.println(new StringBuffer().append(this.key).append("死亡").toString());
      }

      this.state = 3;
      this.pendingDamage = damage;
      this.shotFrame = 0;
      this.shotTick = 0;
      this.dyingIndex = 0;
      this.dyingTick = 0;
   }

   /**
    * Starts walking along steps. frameCount must be set before state 1 because update wraps
    * moveFrame modulo it. The first step's cell is kept in destX and destY; pathIndex starts at 0
    * and advancePath moves it to 1, so the unit first walks toward the second step.
    */
   public final void startMove(Vector steps) {
      if(BattleState.debugEnabled) {
         System.out.println(new StringBuffer().append(this.key).append("移动").toString());
      }

      this.frameCount = frameSteps[this.unitType].length;
      this.moveFrame = 0;
      this.moveTick = 0;
      if(!steps.isEmpty()) {
         PathStep first = (PathStep)steps.firstElement();
         this.destX = first.cellX;
         this.destY = first.cellY;
      }

      // -1 marks that no ambush has happened yet; finishMove opens the action list only while
      // these stay negative.
      this.ambushCellX = -1;
      this.ambushCellY = -1;
      this.state = 1;
      this.pathSteps = steps;
      this.pathIndex = 0;
      this.advancePath();
   }

   /**
    * Shows the ambush tip (state 7) at ambushCellX, ambushCellY, which advancePath recorded during
    * the walk.
    */
   public final void encounterTrap() {
      if(BattleState.debugEnabled) {
         System.out.println(new StringBuffer().append(this.key).append("遇到埋伏").toString());
      }

      this.state = 7;
      this.ambushTick = 0;
   }

   /**
    * Returns to idle without resetting any animation counters; each later command resets the
    * counters it uses.
    */
   public final void idle() {
      this.state = 0;
   }

   /**
    * Recomputes visible, hidden and frameIndex for both sides from the viewing side's point of
    * view. Units of the viewing side are set visible with frame 0. Opposing units use frame 1 and
    * are visible only where the viewing side's sight map is non-zero. If they are hidden on their
    * tile, they are visible only when a unit of the viewing mark stands in the 3 by 3 block around
    * them.
    */
   public static void updateVisibility() {
      String[] opposingIds = BattleState.viewSide == 0?BattleState.blackUnitIds:BattleState.whiteUnitIds;
      byte[][] sightMap = BattleState.viewSide == 0?BattleState.whiteMoveMap:BattleState.blackMoveMap;
      int side = BattleState.viewSide == 0?1:0;

      Unit unit;
      for(int i = 0; i < opposingIds.length; ++i) {
         unit = (Unit)BattleState.unitsByName.get(opposingIds[i]);
         unit.hidden = BattleState.mapTiles[unit.cellY][unit.cellX] == MapData.levelTable[BattleState.selectedSide][4];
         unit.visible = sightMap[unit.cellY][unit.cellX] != 0 && (hasEnemyAdjacent(side, unit.cellX, unit.cellY) || !unit.hidden);
         unit.frameIndex = 1;
      }

      String[] ownIds = BattleState.viewSide == 0?BattleState.whiteUnitIds:BattleState.blackUnitIds;

      for(int i = 0; i < ownIds.length; ++i) {
         unit = (Unit)BattleState.unitsByName.get(ownIds[i]);
         unit.visible = true;
         unit.frameIndex = 0;
         unit.hidden = BattleState.mapTiles[unit.cellY][unit.cellX] == MapData.levelTable[BattleState.selectedSide][4];
      }

   }

   static {
      attackFrames = null;
      explodeFrames = null;
      gunfireFrames = null;
      blowFrames = null;
      // Per-type layout tables indexed by unitType 0 to 8; attackOffsets and attackData stop at
      // type 7.
      bodyHeight = new int[]{20, 20, 21, 20, 21, 19, 21, 21, 21};
      footHeight = new int[]{5, 7, 5, 5, 4, 7, 5, 5, 5};
      frameSteps = new byte[][]{{(byte)1, (byte)2, (byte)3, (byte)4}, {(byte)1, (byte)2, (byte)3, (byte)4}, {(byte)1, (byte)2, (byte)3}, {(byte)1, (byte)2, (byte)1}, {(byte)1, (byte)2, (byte)1}, {(byte)1, (byte)0, (byte)2}, {(byte)1, (byte)2, (byte)3}, {(byte)1, (byte)2, (byte)3}, {(byte)1, (byte)2, (byte)3}};
      attackOffsets = new byte[][]{{(byte)1, (byte)0, (byte)1, (byte)0}, {(byte)0, (byte)0, (byte)1, (byte)0}, {(byte)1, (byte)0, (byte)1}, {(byte)1, (byte)1, (byte)1}, {(byte)1, (byte)1, (byte)1}, {(byte)1, (byte)1, (byte)1, (byte)0}, {(byte)1, (byte)1, (byte)1, (byte)1, (byte)0}, {(byte)1, (byte)1, (byte)1, (byte)1, (byte)0}};
      attackData = new byte[][][][]{{{{(byte)0, (byte)2, (byte)13}, {(byte)1, (byte)24, (byte)9}}, {{(byte)2, (byte)-4, (byte)16}}, {{(byte)1, (byte)25, (byte)9}, {(byte)3, (byte)-6, (byte)8}}}, {{{(byte)0, (byte)-20, (byte)1}}, {{(byte)1, (byte)-22, (byte)6}}, {{(byte)2, (byte)18, (byte)12}, {(byte)3, (byte)23, (byte)11}}}, {{{(byte)0, (byte)23, (byte)12}}, null, {{(byte)1, (byte)22, (byte)10}}}, {{{(byte)0, (byte)26, (byte)8}}, {{(byte)1, (byte)22, (byte)4}}, {{(byte)2, (byte)22, (byte)10}}}, {{{(byte)0, (byte)23, (byte)7}}, {{(byte)1, (byte)26, (byte)7}}, {{(byte)2, (byte)25, (byte)11}}}, {{{(byte)0, (byte)22, (byte)19}}, {{(byte)1, (byte)24, (byte)19}}, {{(byte)2, (byte)25, (byte)20}}, {{(byte)3, (byte)27, (byte)19}}}, {{{(byte)0, (byte)-16, (byte)7}}, {{(byte)1, (byte)-16, (byte)6}}, {{(byte)2, (byte)-18, (byte)2}, {(byte)3, (byte)10, (byte)11}}, {{(byte)4, (byte)10, (byte)11}}}, {{{(byte)0, (byte)-9, (byte)1}}, {{(byte)1, (byte)-10, (byte)0}}, {{(byte)2, (byte)-18, (byte)2}, {(byte)3, (byte)10, (byte)9}}, {{(byte)4, (byte)10, (byte)11}}}};
      // blowOffsets has 7 rows for dyingIndex 0 to 6; shellOffsets and gunfireOffsets have 5 rows
      // for blowFrame 0 to 4; dustOffsets has 3 rows, one per dust image.
      blowOffsets = new byte[][]{{(byte)2, (byte)-13}, {(byte)-12, (byte)-25}, {(byte)-9, (byte)-20}, {(byte)-9, (byte)-26}, {(byte)-11, (byte)-26}, {(byte)6, (byte)-28}, {(byte)6, (byte)-42}};
      shellOffsets = new byte[][]{{(byte)0, (byte)1}, {(byte)-9, (byte)-10}, {(byte)-11, (byte)-4}, {(byte)5, (byte)-7}, {(byte)4, (byte)-16}};
      gunfireOffsets = new byte[][]{{(byte)8, (byte)15}, {(byte)15, (byte)18}, {(byte)-1, (byte)22}, {(byte)15, (byte)18}, {(byte)11, (byte)5}};
      dustOffsets = new byte[][]{{(byte)16, (byte)18}, {(byte)18, (byte)18}, {(byte)20, (byte)15}};
      dustFrames = new byte[][]{{(byte)1, (byte)2, (byte)2}, {(byte)0, (byte)1, (byte)2}};
   }
}

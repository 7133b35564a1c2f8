/*
 * Runs the battle-map cursor: it turns key presses into cursor moves, per-unit action lists and a
 * sliding main menu, queues the chosen commands on game.control, and draws the matching overlays
 * and status bar. screenState picks both the key handler in handleKey and the drawing in render.
 * openActionList or buildActionList fills actionOptions, handleActionKey picks a mode and calls
 * setMenuState to fill one of the cell grids, and cancelAction or reset returns to the free cursor
 * (state 10). cursorX and cursorY are static cells, and updateSelection must follow each change to
 * them so the pixel position and hoveredUnit stay in step. tick animates the cursor and slides the
 * menu, then picks the next mode once the menu is hidden.
 */
package jalrator;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class MapCursorView {

	/**
	 * Current mode, read by handleKey and render: 0 path, 2 attack target, 3 unload target, 4
	 * supply target, 7/8/9 info views, 10 free cursor, 11 action list, 12 main menu, 14 waiting
	 * for a confirm key. 13, set by setModeWait, has no case in either switch, so keys are ignored
	 * and nothing is drawn here.
	 */
	public int screenState;

	/**
	 * Last argument given to setMenuState; 4 after construction and reset, a value its switch has
	 * no case for.
	 */
	private int state;

	/**
	 * Cursor column, kept in 0..mapColumns-1 by every key handler; static, so other code can read
	 * and move it.
	 */
	public static int cursorX;

	/**
	 * Cursor row, kept in 0..mapRows-1.
	 */
	public static int cursorY;

	/**
	 * Left pixel of the cursor cell, cursorX * cellSize, written by updateSelection;
	 * syncCursorFromPixel converts back.
	 */
	public static int cursorPixelX;

	public static int cursorPixelY;

	/**
	 * Counts ticks up to frameMax; with frameMax 3, animFrame flips on every fourth tick.
	 */
	private int frameTick;

	private int frameMax;

	/**
	 * 0 or 1; indexes the cursorOffset tables and pulls the corner cursor 3 px inward per step.
	 */
	private int animFrame;

	/**
	 * Cells in the attack ring, filled by markAttackRange and tinted by drawMoveRange;
	 * updateCursorOwner blocks any cell outside it.
	 */
	private boolean[][] reachable;

	/**
	 * Cells within sight, filled by computeViewRange and tinted by drawAttackRange.
	 */
	private boolean[][] viewRange;

	/**
	 * The clipped 3x3 block around the unit minus its centre, filled by computeHealRange.
	 */
	private boolean[][] healRange;

	/**
	 * Movement left on reaching each cell; 0 means unreachable. Filled by spreadMoveCost and read
	 * when moving the path cursor, drawing the tint and tracing a path back.
	 */
	private byte[][] moveCost;

	/**
	 * PathStep list from the unit's cell (index 0) to the cursor; followPath keeps this order and
	 * drawPath skips index 0.
	 */
	private Vector pathNodes;

	/**
	 * Integer action ids; each id is a row of cursorOptionImages, so ids must stay within 0..9.
	 */
	private Vector actionOptions;

	/**
	 * Highlighted row, shared by the action list and the main menu; both reset it to 0 when
	 * opened.
	 */
	private int actionSelected;

	/**
	 * 0 for own-unit commands, 1 for the info list; selects the popupBaseWidths entry and
	 * popupOffsets row.
	 */
	private int actionKind;

	/**
	 * Movement left at the end of the current path, restored from a PathStep when the cursor
	 * backtracks.
	 */
	private int remainingMove;

	/**
	 * Unit whose actions are being chosen; set by openActionList and cleared by reset.
	 */
	private Unit selectedUnit;

	/**
	 * Index into cursorImages chosen on each draw of the corner cursor.
	 */
	private int side;

	private int cornerWidth = 7;

	private int cornerHeight;

	private Image attackCursorImage;

	private Image forbidCursorImage;

	private Image selectCursorImage;

	/**
	 * One strip per side holding the four corner pieces side by side, cornerWidth apart;
	 * drawOverlay clips one piece at a time.
	 */
	private Image[] cursorImages;

	/**
	 * [action id][0 normal, 1 highlighted] option labels for the action popup.
	 */
	private Image[][] cursorOptionImages;

	/**
	 * Cell tints: 0 move area, 1 attack ring, 2 the 3x3 target block, 3 sight range.
	 */
	private Image[] rangeImages;

	/**
	 * [0] is loaded; [1] is built from it at load time with MIDP transform 2, a mirrored copy,
	 * used when the tip sits to the cursor's right.
	 */
	private Image attackTipImages[];

	private BattleScreen game;

	/**
	 * Painter stored by the last render call; drawImage draws through it, so the helpers that use
	 * drawImage need render to have run first.
	 */
	private Painter canvas;

	private Image attackTipFont;

	/**
	 * [heal cursor image][animFrame] x offset added to cursorPixelX.
	 */
	private final int cursorOffsetX[][] = { { 7, 7 }, { 7, 7 } };

	/**
	 * [heal cursor image][animFrame] y offset; image 0 bobs between 2 and 3 px, image 1 stays at
	 * 14.
	 */
	private final int cursorOffsetY[][] = { { 2, 3 }, { 14, 14 } };

	/**
	 * [actionKind][arrow] x offset of the two selection arrows from popupX + 10; -8 puts one left
	 * of the labels, 26 or 50 the other right of them.
	 */
	private final int popupOffsets[][] = { { -8, 26 }, { -8, 50 } };

	/**
	 * True when fire must be ignored in the current target mode; set by the update*Target,
	 * updateCursorOwner and updateTerrainBlock checks.
	 */
	private boolean cursorBlocked;

	/**
	 * Row of menuOptions shown, picked in openMainMenu.
	 */
	private int menuPage;

	/**
	 * Pixels the menu moves on the next tick; tick sets it to half the distance left, so the slide
	 * eases out.
	 */
	private int slideSpeed;

	/**
	 * Direction of the slide: true slides in to 0, false slides out to -64.
	 */
	private boolean menuOpen = false;

	/**
	 * Horizontal slide offset: 0 fully shown, -64 fully hidden, matching the 64 px menu width.
	 */
	private int menuOffsetX;

	/**
	 * Top of the menu, set so its bottom meets game.screenH.
	 */
	private int menuOffsetY;

	/**
	 * 17 px per row after the first plus 30 px; page 0's ten rows give 17 * 9 + 30 = 183.
	 */
	private int menuHeight;

	/**
	 * Pages of main-menu ids: page 0 when not paused on myTurn, 1 when not paused otherwise, 2
	 * when paused. Each id is a case in handleMainMenuKey and a row of menuIconImages (13 rows,
	 * ids 0..12).
	 */
	private int menuOptions[][] = {

	{ 1, 5, 3, 9, 6, 2, 8, 10, 0, 7 }, { 1, 3, 9, 6, 2, 0, 7 },

	{ 1, 12, 11, 9, 2, 0 } };

	private Image menuFrameImage;

	/**
	 * [menu id][0 normal, 1 highlighted][toggle state]; only ids 2, 4, 6 and 9 load a second
	 * toggle state.
	 */
	private Image menuIconImages[][][];

	/**
	 * Popup left edge in map pixels, chosen by updateActionPopup.
	 */
	private int popupX;

	private int popupY;

	private int popupWidth;

	private int popupHeight;

	/**
	 * Outline size; always equal to the fill size as set in updateActionPopup.
	 */
	private int popupWidthLimit;

	private int popupHeightLimit;

	/**
	 * Label width per actionKind; updateActionPopup adds 20 px of margin.
	 */
	private final int popupBaseWidths[] = { 23, 47 };

	/**
	 * Pixel size of one map cell; every cell-to-pixel conversion multiplies by it.
	 */
	private static int cellSize = 25;

	/**
	 * Path turn sprites, chosen in drawPath from where the previous and next nodes lie.
	 */
	private Image pathCornerImages[];

	/**
	 * Path end arrows: 0 left, 1 right, 2 up, 3 down, by the step from the previous node.
	 */
	private Image pathCursorImages[];

	/**
	 * Straight path segment used when the nodes before and after share a row.
	 */
	private Image pathXImage;

	/**
	 * Straight path segment used when the nodes before and after share a column.
	 */
	private Image pathYImage;

	public Image hpIcon;

	public Image attackIcon;

	public Image defenceIcon;

	public Image ammoIcon;

	/**
	 * Visible unit under the cursor, or null; set by updateSelection and read for the attack tip
	 * and the status bar.
	 */
	private Unit hoveredUnit;

	private Image gasIcon;

	private Image smallGasIcon;

	private Image jiangShengIcon;

	private Image zhengFuIcon;

	private Image stateBgImage;

	private Image totalGasIcon;

	private Image healCursorImages[];

	private Image attackPlusImage;

	/**
	 * Board id at the cursor that has no unitsByName entry; drawHoverInfo prints it.
	 */
	private String hoverKey;

	/**
	 * MIDP small plain system font (face 0, style 0, size 8), used for the beginner hints.
	 */
	private Font font;

	/**
	 * Static flag switched by other code; a short fuel count is drawn only while it is set, so it
	 * flashes.
	 */
	public static boolean blink;

	/**
	 * Loads images first, then sizes every cell grid from BattleState.mapRows and mapColumns, so
	 * the map size must be known before construction.
	 */
	public MapCursorView(BattleScreen ui) {
		cornerHeight = 7;
		frameMax = 3;
		// 4 matches the idle value reset uses, so no range grid is filled yet.
		state = 4;
		cursorBlocked = false;
		font = Font.getFont(0, 0, 8);
		game = ui;
		loadImages();
		actionOptions = new Vector<Object>();
		pathNodes = new Vector<Object>();
		reachable = new boolean[BattleState.mapRows][BattleState.mapColumns];
		viewRange = new boolean[BattleState.mapRows][BattleState.mapColumns];
		healRange = new boolean[BattleState.mapRows][BattleState.mapColumns];
		moveCost = new byte[BattleState.mapRows][BattleState.mapColumns];
		// Starts by waiting for a confirm key when not paused and not myTurn, or when paused with
		// waitOnTurnEnd; otherwise starts at the free cursor.
		if (!BattleState.paused) {
			if (!BattleState.myTurn) {
				setModeOpenMenu();
			} else {
				screenState = 10;
			}
		} else {
			if (game.waitOnTurnEnd) {
				setModeOpenMenu();
			} else {
				screenState = 10;
			}
		}
	}

	/**
	 * Supply mode (screenState 4). Moves keep the cursor next to the supplier and re-run
	 * updateHealTarget; fire, when not blocked, refills the target's ammo from its side's pool.
	 */
	private void handleHealKey(int keyCode) {
		if (BattleState.debugEnabled) {
			System.out.println(" : key pressed in case of buji ");
		}
		if (keyCode == Key.Codes.left || keyCode == Key.Codes.NUM4) {
			// The bound is relative to the unit: with the unit at column 5, left works from 5 to 4
			// but not from 4, since 4 >= 5 fails, so the cursor stays within one cell of the unit.
			if (cursorX > 0 && cursorX >= selectedUnit.getCellX()) {
				cursorX--;
				updateSelection();
				updateHealTarget();
			}
		} else if (keyCode == Key.Codes.right || keyCode == Key.Codes.NUM6) {
			// The mirror bound: with the unit at column 5, right works from 5 to 6 but not from 6,
			// since 6 < 6 fails.
			if (cursorX < BattleState.mapColumns - 1
					&& cursorX < selectedUnit.getCellX() + 1) {
				cursorX++;
				updateSelection();
				updateHealTarget();
			}
		} else if (keyCode == Key.Codes.up || keyCode == Key.Codes.NUM2) {
			if (cursorY > 0 && cursorY >= selectedUnit.getCellY()) {
				cursorY--;
				updateSelection();
				updateHealTarget();
			}
		} else if (keyCode == Key.Codes.down || keyCode == Key.Codes.NUM8) {
			if (cursorY < BattleState.mapRows - 1
					&& cursorY < selectedUnit.getCellY() + 1) {
				cursorY++;
				updateSelection();
				updateHealTarget();
			}
		} else if (keyCode == Key.Codes.fire || keyCode == Key.Codes.NUM5) {
			if (!cursorBlocked) {
				int remainingAmmo = 0;
				GameRecord sideRecord = null;
				// The supplier's key's first character picks the side record whose ammo pool pays
				// for the refill.
				if (selectedUnit.key.charAt(0) == '\u9ed1') {
					sideRecord = BattleState.blackTeam;
					remainingAmmo = (int) BattleState.blackTeam.ammoOnField;
				} else {
					sideRecord = BattleState.whiteTeam;
					remainingAmmo = (int) BattleState.whiteTeam.ammoOnField;
				}
				if (BattleState.unitsByName
						.containsKey(BattleState.boardUnitIds[cursorY][cursorX])) {
					Unit targetUnit = (Unit) BattleState.unitsByName
							.get(BattleState.boardUnitIds[cursorY][cursorX]);
					// Grants the missing ammo, capped by the side's ammoOnField. With maxAmmo 10, ammo 6 and
					// ammoOnField 3, 3 is granted and ammoOnField drops to 0.
					int refillAmount = targetUnit.maxAmmo - targetUnit.ammo;
					if (refillAmount > remainingAmmo) {
						refillAmount = remainingAmmo;
					}
					// The side's ammoOnField is deducted here, before the supply message is queued.
					sideRecord.ammoOnField -= refillAmount;
					game.control.addSupply(targetUnit.key, refillAmount + "");
					game.control.addStandby(selectedUnit.key);
				} else {
					// The cell's id has no unit entry, so only its key is recorded for
					// drawHoverInfo.
					hoverKey = BattleState.boardUnitIds[cursorY][cursorX];
				}
			}
		} else if (keyCode == Key.Codes.back) {
			cancelAction();
		}
	}

	/**
	 * Attack-target mode (screenState 2): the cursor roams the whole map, updateCursorOwner blocks
	 * cells outside the ring or holding own units, and fire hands the target cell to
	 * Unit.resolveAttack.
	 */
	private void handleSelectKey(int keyCode) {
		if (keyCode == Key.Codes.left || keyCode == Key.Codes.NUM4) {
			if (cursorX > 0) {
				cursorX--;
				updateSelection();
				updateCursorOwner();
			}
		} else if (keyCode == Key.Codes.right || keyCode == Key.Codes.NUM6) {
			if (cursorX < BattleState.mapColumns - 1) {
				cursorX++;
				updateSelection();
				updateCursorOwner();
			}
		} else if (keyCode == Key.Codes.up || keyCode == Key.Codes.NUM2) {
			if (cursorY > 0) {
				cursorY--;
				updateSelection();
				updateCursorOwner();
			}
		} else if (keyCode == Key.Codes.down || keyCode == Key.Codes.NUM8) {
			if (cursorY < BattleState.mapRows - 1) {
				cursorY++;
				updateSelection();
				updateCursorOwner();
			}
		} else if (keyCode == Key.Codes.fire || keyCode == Key.Codes.NUM5) {
			if (!cursorBlocked && selectedUnit != null) {
				Unit.resolveAttack(selectedUnit.key, cursorX, cursorY);
			}
		} else if (keyCode == Key.Codes.back) {
			cancelAction();
		}
	}

	/**
	 * Unload mode (screenState 3): same one-cell bound as supply mode; fire, when
	 * updateTerrainBlock allows the cell, queues an unload there followed by a standby for the
	 * carrier.
	 */
	private void handleRangeKey(int keyCode) {
		if (keyCode == Key.Codes.left || keyCode == Key.Codes.NUM4) {
			if (cursorX > 0 && cursorX >= selectedUnit.getCellX()) {
				cursorX--;
				updateSelection();
				updateTerrainBlock();
			}
		} else if (keyCode == Key.Codes.right || keyCode == Key.Codes.NUM6) {
			if (cursorX < BattleState.mapColumns - 1
					&& cursorX < selectedUnit.getCellX() + 1) {
				cursorX++;
				updateSelection();
				updateTerrainBlock();
			}
		} else if (keyCode == Key.Codes.up || keyCode == Key.Codes.NUM2) {
			if (cursorY > 0 && cursorY >= selectedUnit.getCellY()) {
				cursorY--;
				updateSelection();
				updateTerrainBlock();
			}
		} else if (keyCode == Key.Codes.down || keyCode == Key.Codes.NUM8) {
			if (cursorY < BattleState.mapRows - 1
					&& cursorY < selectedUnit.getCellY() + 1) {
				cursorY++;
				updateSelection();
				updateTerrainBlock();
			}
		} else if (keyCode == Key.Codes.fire || keyCode == Key.Codes.NUM5) {
			if (!cursorBlocked) {
				game.control.addUnload(selectedUnit.key, cursorX, cursorY);
				game.control.addStandby(selectedUnit.key);
			}
		} else if (keyCode == Key.Codes.back) {
			cancelAction();
		}

	}

	/**
	 * Move mode (screenState 0): a step is allowed only onto a cell with moveCost above 0, so the
	 * cursor never leaves the flooded area; each step extends or trims the path in followPath.
	 */
	private void handlePathKey(int keyCode) {
		if (keyCode == Key.Codes.left || keyCode == Key.Codes.NUM4) {
			if (cursorX > 0 && moveCost[cursorY][cursorX - 1] > 0) {
				cursorX--;
				updateSelection();
				followPath();
			}
		} else if (keyCode == Key.Codes.right || keyCode == Key.Codes.NUM6) {
			if (cursorX < BattleState.mapColumns - 1
					&& moveCost[cursorY][cursorX + 1] > 0) {
				cursorX++;
				updateSelection();
				followPath();
			}
		} else if (keyCode == Key.Codes.up || keyCode == Key.Codes.NUM2) {
			if (cursorY > 0 && moveCost[cursorY - 1][cursorX] > 0) {
				cursorY--;
				updateSelection();
				followPath();
			}
		} else if (keyCode == Key.Codes.down || keyCode == Key.Codes.NUM8) {
			if (cursorY < BattleState.mapRows - 1
					&& moveCost[cursorY + 1][cursorX] > 0) {
				cursorY++;
				updateSelection();
				followPath();
			}
		} else if (keyCode == Key.Codes.fire || keyCode == Key.Codes.NUM5) {
			// Re-checked on fire because the path steps can leave cursorBlocked stale; the move
			// queued is the whole pathNodes list, unit cell first.
			updateAttackTarget();
			if (!cursorBlocked) {
				game.control.addMove(selectedUnit.key, pathNodes);
			}
		} else if (keyCode == Key.Codes.back) {
			cancelAction();
		}
	}

	private void addPathNode(int cost, int x, int y) {
		PathStep node = new PathStep(cost, x, y);
		pathNodes.addElement(node);
	}

	/**
	 * Attack targets: blocked outside the reachable ring; inside it, an empty cell or an id
	 * without a unit entry is free, and a unit is blocked only when its key starts with the
	 * character of the viewing side (viewSide 0 with the character openActionList treats as its
	 * own).
	 */
	private void updateCursorOwner() {
		if (reachable[cursorY][cursorX]) {
			if (null == BattleState.boardUnitIds[cursorY][cursorX]
					|| !BattleState.unitsByName
							.containsKey(BattleState.boardUnitIds[cursorY][cursorX])) {
				cursorBlocked = false;
				return;
			}
			Unit hovered = (Unit) BattleState.unitsByName
					.get(BattleState.boardUnitIds[cursorY][cursorX]);
			if ((0 == BattleState.viewSide && hovered.key.charAt(0) == '\u767d')
					|| (1 == BattleState.viewSide && hovered.key.charAt(0) == '\u9ed1')) {
				cursorBlocked = true;
			} else {

				cursorBlocked = false;
			}
		} else {
			cursorBlocked = true;
		}

	}

	/**
	 * Supply targets: free only for a known unit of the side whose turn it is (whiteTurn matches
	 * the same first character as viewSide 0), other than the supplier, with unitType below 8 and
	 * ammo below maxAmmo. A unit with ammo 10 of 10 stays blocked.
	 */
	private void updateHealTarget() {
		if (BattleState.debugEnabled) {
			System.out.println(" canBuJi () ;");
		}
		String boarUnitId = BattleState.boardUnitIds[cursorY][cursorX];
		Unit slotPiece = null;

		if (null != BattleState.boardUnitIds[cursorY][cursorX]
				&& BattleState.unitsByName
						.containsKey(BattleState.boardUnitIds[cursorY][cursorX])) {
			slotPiece = (Unit) BattleState.unitsByName.get(boarUnitId);

			if (BattleState.debugEnabled) {
				System.out.println(" 目标 = " + Unit.unitTypeNames[slotPiece.unitType]);
			}

		}
		if ((null != boarUnitId)
				&& ((BattleState.whiteTurn
						&& boarUnitId.charAt(0) == '\u767d') || (!BattleState.whiteTurn && boarUnitId
						.charAt(0) == '\u9ed1'))
				&& !(boarUnitId.equals(selectedUnit.key))
				&& (slotPiece != null && slotPiece.unitType < 8 && slotPiece.ammo < slotPiece.maxAmmo)) {
			cursorBlocked = false;
		} else {
			cursorBlocked = true;
		}
	}

	/**
	 * Decides whether the cursor cell is a blocked move destination for the
	 * selected unit.
	 */
	private void updateAttackTarget() {
		// The unit's own cell can never be a destination, which also blocks fire on entering move
		// mode.
		if (cursorX == selectedUnit.getCellX()
				&& cursorY == selectedUnit.getCellY()) {
			cursorBlocked = true;
			return;
		}
		if (null == BattleState.boardUnitIds[cursorY][cursorX]) {
			cursorBlocked = false;
			return;
		}
		if (!BattleState.unitsByName
				.containsKey(BattleState.boardUnitIds[cursorY][cursorX])) {
			// An id with no unit entry leaves cursorBlocked as it was.
			return;
		}
		Unit occupant = (Unit) BattleState.unitsByName
				.get(BattleState.boardUnitIds[cursorY][cursorX]);
		if (occupant.visible) {
			if (selectedUnit == occupant) {
				cursorBlocked = true;
			} else {
				if (selectedUnit.key.charAt(0) != occupant.key.charAt(0)) {
					cursorBlocked = false;
					return;
				} else {
					// A same-side cell is open only to a unitType 0 or 1 unit boarding an empty
					// type 8 carrier, which buildActionList then offers as the load action.
					if ((selectedUnit.unitType == 0 || selectedUnit.unitType == 1)
							&& occupant.stackedUnit == null
							&& occupant.unitType == 8) {
						cursorBlocked = false;
					} else {
						cursorBlocked = true;
					}
					return;
				}
			}
		} else {
			// A hidden occupant does not block, so the move can end on a cell that looks empty.
			cursorBlocked = false;
			return;
		}
	}

	/**
	 * Unload targets: free only when the cell holds no unit and its tile level is not 5, the level
	 * terrainMoveCost makes impassable (cost 100) for unitType 0 and 1.
	 */
	private void updateTerrainBlock() {
		if (BattleState.boardUnitIds[cursorY][cursorX] == null
				&& MapData.findTileLevel(BattleState.selectedSide,
						BattleState.mapTiles[cursorY][cursorX]) != 5) {
			cursorBlocked = false;
		} else {
			cursorBlocked = true;
		}

	}

	/**
	 * Only while not paused on myTurn is the cursor moved back: to destX/destY for a unit that
	 * already moved (its queued message is dropped), otherwise to its cell. This must happen
	 * before reset, which clears selectedUnit.
	 */
	private void cancelAction() {
		if (BattleState.debugEnabled) {
			System.out.println("cursor cancel");
		}
		// Outside own turns nothing was queued, so only the mode is reset.
		if (!BattleState.paused && BattleState.myTurn) {
			if (selectedUnit != null) {
				if (selectedUnit.hasMoved) {
					game.control.removeMessage(selectedUnit.key);
					cursorX = selectedUnit.destX;
					cursorY = selectedUnit.destY;
				} else {
					cursorX = selectedUnit.getCellX();
					cursorY = selectedUnit.getCellY();
				}
				updateSelection();
			} else {
				if (BattleState.debugEnabled) {
					System.out.println("unit is null");
				}
			}
		}
		reset();
	}

	/**
	 * 0 floods the movement costs, 1 marks the ring from rangeOffsets[0] to rangeOffsets[1], 2
	 * marks the 3x3 supply block, and 3 marks the view ring with radius sightRange.
	 */
	private void setMenuState(int newState) {
		// The field is stored even when no unit is selected; only the grid fill is skipped.
		state = newState;
		if (selectedUnit != null) {
			switch (state) {
			case 0:
				clearMoveCost();
				spreadMoveCost(selectedUnit.getCellX(),
						selectedUnit.getCellY(), selectedUnit.movePoints);
				break;
			case 1:
				markAttackRange(selectedUnit.getCellX(),
						selectedUnit.getCellY(), selectedUnit.rangeOffsets[0],
						selectedUnit.rangeOffsets[1], true);
				break;
			case 2:
				computeHealRange(selectedUnit.getCellX(),
						selectedUnit.getCellY());
				break;
			case 3:
				computeViewRange(selectedUnit.getCellX(), selectedUnit.getCellY(),
						selectedUnit.sightRange, true);
				break;
			}
		} else {
			if (BattleState.debugEnabled) {
				System.out.println("unit is null");
			}
		}
	}

	/**
	 * Free cursor (screenState 10): arrows move one cell, fire opens the action list for the cell,
	 * confirm opens the main menu.
	 */
	private void handleIdleKey(int key) {
		if (key == Key.Codes.left || key == Key.Codes.NUM4) {
			if (cursorX > 0) {
				cursorX--;
				updateSelection();
			}
		} else if (key == Key.Codes.right || key == Key.Codes.NUM6) {
			if (cursorX < BattleState.mapColumns - 1) {
				cursorX++;
				updateSelection();
			}
		} else if (key == Key.Codes.up || key == Key.Codes.NUM2) {
			if (cursorY > 0) {
				cursorY--;
				updateSelection();
			}
		} else if (key == Key.Codes.down || key == Key.Codes.NUM8) {
			if (cursorY < BattleState.mapRows - 1) {
				cursorY++;
				updateSelection();
			}
		} else if (key == Key.Codes.fire || key == Key.Codes.NUM5) {
			openActionList();
		} else if (key == Key.Codes.confirm) {
			openMainMenu();
		}
	}

	/**
	 * Clears all cached movement-cost cells.
	 */
	private void clearMoveCost() {
		for (int i = 0; i < moveCost.length; i++) {
			for (int j = 0; j < moveCost[0].length; j++) {
				moveCost[i][j] = 0;
			}
		}
	}

	/**
	 * Only starts the slide out; screenState stays 12 until tick finds the menu hidden and picks
	 * the next mode.
	 */
	private void closeMainMenu() {
		if (BattleState.debugEnabled) {
			System.out.println("关闭主菜单");
		}
		menuOpen = false;
		menuOffsetX = 0;
		// From offset 0 tick moves to -32, -48, -56, then snaps to -64 once slideSpeed falls to 4.
		slideSpeed = 32;
	}

	/**
	 * Action list (screenState 11): up and down stop at the ends rather than wrap; fire runs the
	 * highlighted id and back cancels.
	 */
	private void handleActionKey(int key) {
		if (key == Key.Codes.up || key == Key.Codes.NUM2) {
			if (actionSelected > 0) {
				actionSelected--;
			}
		} else if (key == Key.Codes.down || key == Key.Codes.NUM8) {
			if (actionSelected < actionOptions.size() - 1) {
				actionSelected++;
			}
		} else if (key == Key.Codes.fire || key == Key.Codes.NUM5) {
			int actionId = ((Integer) actionOptions.elementAt(actionSelected))
					.intValue();
			// Move. The cursor still sits on the unit, so updateAttackTarget blocks fire until the
			// cursor leaves. The path is seeded with the start cell carrying the full movePoints
			// budget.
			if (actionId == 0) {
				screenState = actionId;
				updateAttackTarget();
				setMenuState(0);
				remainingMove = selectedUnit.movePoints;
				addPathNode(remainingMove, cursorX, cursorY);
			} else if (actionId == 1) {
				game.control.addStandby(selectedUnit.key);
			} else if (actionId == 2) {
				screenState = actionId;
				updateCursorOwner();
				setMenuState(1);
			} else if (actionId == 5) {
				game.control
						.addOccupy(BattleState.viewSide, selectedUnit
								.getCellX(), selectedUnit.getCellY());
				game.control.addStandby(selectedUnit.key);
				reset();
				return;
			} else if (actionId == 6) {
				game.control.addLoadMsg(selectedUnit.key, hoveredUnit.key);
				reset();
				return;
			} else if (actionId == 3) {
				screenState = actionId;
				updateTerrainBlock();
				setMenuState(2);
			} else if (actionId == 4) {
				screenState = actionId;
				updateHealTarget();
				setMenuState(2);
			} else if (actionId == 7) {
				screenState = actionId;
				setMenuState(0);
			} else if (actionId == 8) {
				screenState = actionId;
				setMenuState(1);
			} else if (actionId == 9) {
				screenState = actionId;
				setMenuState(3);
			}
		} else if (key == Key.Codes.back) {
			cancelAction();
		}
	}

	/**
	 * The three boolean grids are replaced rather than cleared, moveCost is zeroed in place, and
	 * the path is emptied before returning to the free cursor.
	 */
	public final void reset() {
		if (BattleState.debugEnabled) {
			System.out.println("done");
		}
		state = 4;
		reachable = new boolean[BattleState.mapRows][BattleState.mapColumns];
		viewRange = new boolean[BattleState.mapRows][BattleState.mapColumns];
		healRange = new boolean[BattleState.mapRows][BattleState.mapColumns];
		clearMoveCost();
		selectedUnit = null;
		pathNodes.removeAllElements();
		screenState = 10;
	}

	/**
	 * Draws the supplied image if it is available.
	 */
	private void drawImage(Image sprite, int x, int y, int anchor) {
		if (sprite != null) {
			canvas.drawImage(sprite, x, y, anchor);
		}
	}

	/**
	 * Adds a path node for the cell, then continues through the neighbour with
	 * the most movement left until the selected unit is reached.
	 */
	private void propagateMoveCost(int x, int y) {
		addPathNode(moveCost[y][x], x, y);
		if (x != selectedUnit.getCellX() || y != selectedUnit.getCellY()) {
			int bestCost = -1;
			int nextX = -1;
			int nextY = -1;
			if (y > 0) {
				nextX = x;
				nextY = y - 1;
				bestCost = moveCost[nextY][nextX];
			}
			if (y < BattleState.mapRows - 1 && bestCost < moveCost[y + 1][x]) {
				bestCost = moveCost[y + 1][x];
				nextX = x;
				nextY = y + 1;
			}
			if (x > 0 && bestCost < moveCost[y][x - 1]) {
				bestCost = moveCost[y][x - 1];
				nextX = x - 1;
				nextY = y;
			}
			if (x < BattleState.mapColumns - 1 && bestCost < moveCost[y][x + 1]) {
				bestCost = moveCost[y][x + 1];
				nextX = x + 1;
				nextY = y;
			}
			if (bestCost != -1) {
				propagateMoveCost(nextX, nextY);
			}
		}
	}

	/**
	 * Marks every cell at a grid (Manhattan) distance from innerRadius to outerRadius. For each
	 * distance h and i = 1..h the four statements cover one quadrant each, 4h cells in all; h = 1
	 * gives (x+1,y), (x,y-1), (x-1,y), (x,y+1). h = 0 runs no inner loop, so the centre is never
	 * marked, and off-map cells are skipped.
	 */
	private void markAttackRange(int x, int y, int innerRadius, int outerRadius,
			boolean flag) {
		for (int h = innerRadius; h <= outerRadius; h++) {
			for (int i = 1; i <= h; i++) {
				if (x + i >= 0 && x + i < BattleState.mapColumns && y + h - i >= 0
						&& y + h - i < BattleState.mapRows) {
					reachable[y + h - i][x + i] = flag;
					if (BattleState.debugEnabled) {
						System.out.println((x + i) + "_" + (y + h - i));
					}
				}
				if (x + h - i >= 0 && x + h - i < BattleState.mapColumns
						&& y - i >= 0 && y - i < BattleState.mapRows) {
					reachable[y - i][x + h - i] = flag;
					if (BattleState.debugEnabled) {
						System.out.println((x + h - i) + "_" + (y - i));
					}
				}
				if (x - i >= 0 && x - i < BattleState.mapColumns && y - h + i >= 0
						&& y - h + i < BattleState.mapRows) {
					reachable[y - h + i][x - i] = flag;
					if (BattleState.debugEnabled) {
						System.out.println((x - i) + "_" + (y - h + i));
					}
				}
				if (x - h + i >= 0 && x - h + i < BattleState.mapColumns
						&& y + i >= 0 && y + i < BattleState.mapRows) {
					reachable[y + i][x - h + i] = flag;
					if (BattleState.debugEnabled) {
						System.out.println((x - h + i) + "_" + (y + i));
					}
				}
			}
		}
	}

	/**
	 * Clears the grid, then marks the 3x3 block clipped to the map and unmarks the centre; a unit
	 * at (0,0) leaves three cells: (1,0), (0,1) and (1,1).
	 */
	private void computeHealRange(int x, int y) {
		if (BattleState.debugEnabled) {
			System.out
					.println("getBuJiRange:" + x + "_" + y);
		}
		for (int i = 0; i < healRange.length; i++) {
			for (int j = 0; j < healRange[0].length; j++) {
				healRange[i][j] = false;
			}
		}
		int xh = x + 1;
		int yh = y + 1;
		int i = y - 1 < 0 ? 0 : y - 1;
		for (; i <= yh && i < BattleState.mapRows; i++) {
			for (int j = x - 1 < 0 ? 0 : x - 1; j <= xh && j < BattleState.mapColumns; j++) {
				healRange[i][j] = true;
			}
		}
		healRange[y][x] = false;
	}

	private void openActionList() {
		int color;
		int ownerHqX;
		int ownerHqY;
		int fuel;
		if (0 == BattleState.viewSide) {
			color = '\u767d';
			ownerHqX = BattleState.enemyHqX;
			ownerHqY = BattleState.enemyHqY;
			fuel = BattleState.whiteFuel;
		} else {
			color = '\u9ed1';
			ownerHqX = BattleState.ownHqX;
			ownerHqY = BattleState.ownHqY;
			fuel = BattleState.blackFuel;
		}
		if (BattleState.debugEnabled) {
			System.out.println("我是" + (char) color);
		}
		actionOptions.removeAllElements();
		if (null == BattleState.boardUnitIds[cursorY][cursorX]
				|| !BattleState.unitsByName
						.containsKey(BattleState.boardUnitIds[cursorY][cursorX])) {
			openMainMenu();
			if (BattleState.debugEnabled) {
				System.out.println("该地方没有单位");
			}
		} else {
			// selectedUnit is set before any check, even when a branch below ends up offering no
			// list.
			selectedUnit = (Unit) BattleState.unitsByName
					.get(BattleState.boardUnitIds[cursorY][cursorX]);
			if (!BattleState.paused && BattleState.myTurn) {
				// Commands are offered only for an own unit that is not waiting and whose
				// fuelCost the side's fuel covers. Move is always first and standby always last.
				if (BattleState.boardUnitIds[cursorY][cursorX].charAt(0) == color
						&& !selectedUnit.waiting
						&& fuel >= selectedUnit.fuelCost) {
					screenState = 11;
					actionKind = 0;
					actionOptions.addElement(new Integer(0));
					// Standing on the HQ cell picked above offers occupy (5) right after move.
					if (selectedUnit.getCellX() == ownerHqX
							&& selectedUnit.getCellY() == ownerHqY) {
						actionOptions.addElement(new Integer(5));
					}
					// Non-carriers may occupy the enemy HQ and, for types 0/1, on tiles levelTable 6
					// or 7 or the side-specific tiles (11/13 for viewSide 0, 10/12 for 1). They
					// may attack only while ammo >= ammoPerShot.
					if (selectedUnit.unitType != 8) {
						if (selectedUnit.unitType == 0
								|| selectedUnit.unitType == 1) {
							if (BattleState.mapTiles[selectedUnit.getCellY()][selectedUnit
									.getCellX()] == MapData.levelTable[BattleState.selectedSide][6]
									|| BattleState.mapTiles[selectedUnit
											.getCellY()][selectedUnit.getCellX()] == MapData.levelTable[BattleState.selectedSide][7]
									|| (0 == BattleState.viewSide && (BattleState.mapTiles[selectedUnit
											.getCellY()][selectedUnit.getCellX()] == MapData.levelTable[BattleState.selectedSide][11] || BattleState.mapTiles[selectedUnit
											.getCellY()][selectedUnit.getCellX()] == MapData.levelTable[BattleState.selectedSide][13]))
									|| (1 == BattleState.viewSide && (BattleState.mapTiles[selectedUnit
											.getCellY()][selectedUnit.getCellX()] == MapData.levelTable[BattleState.selectedSide][10] || BattleState.mapTiles[selectedUnit
											.getCellY()][selectedUnit.getCellX()] == MapData.levelTable[BattleState.selectedSide][12])))
								actionOptions.addElement(new Integer(5));
						}
						if (selectedUnit.ammo >= selectedUnit.ammoPerShot)
							actionOptions.addElement(new Integer(2));
					} else {
						// A type 8 unit may supply while the side's ammoOnField is above 0 (whiteTeam
						// on white's turn, blackTeam otherwise) and may unload only while it
						// carries a unit.
						if ((BattleState.whiteTurn && BattleState.whiteTeam.ammoOnField > 0)
								|| (!BattleState.whiteTurn && BattleState.blackTeam.ammoOnField > 0)) {
							actionOptions.addElement(new Integer(4));
						}
						if (selectedUnit.stackedUnit != null) {
							actionOptions.addElement(new Integer(3));
						}
					}
					actionOptions.addElement(new Integer(1));
				} else {
					// An own unit that is waiting or short of fuel gets no list: the mode stays as
					// it was, and the main menu opens only if the unit is hidden.
					if (BattleState.boardUnitIds[cursorY][cursorX].charAt(0) == color) {
						if (!selectedUnit.visible) {
							openMainMenu();
						}
						if (BattleState.debugEnabled) {
							System.out.println("该单位是我方已移动单位或燃料不足");
						}
						return;
					}
					// A visible enemy on an own turn gets the info list: move area, attack ring,
					// sight.
					if (selectedUnit.visible) {
						actionOptions.addElement(new Integer(7));
						actionOptions.addElement(new Integer(8));
						actionOptions.addElement(new Integer(9));

						screenState = 11;
						actionKind = 1;
					} else {
						openMainMenu();
					}
				}
			} else {
				// While paused or outside own turns any visible unit, of either side, gets the
				// info list.
				if (selectedUnit.visible) {
					actionOptions.addElement(new Integer(7));
					actionOptions.addElement(new Integer(8));
					actionOptions.addElement(new Integer(9));
					screenState = 11;
					actionKind = 1;
				} else {
					openMainMenu();
				}
			}
			// With an empty list, as on the main-menu paths, updateActionPopup changes nothing.
			updateActionPopup();
		}
	}

	/**
	 * Flood fill of movement left. The start cell keeps the full budget; every other cell first
	 * pays terrainMoveCost. A value is stored and spread only when it beats the stored one, which
	 * bounds the recursion. A cell is marked only if at least 1 is left after entering it. With
	 * movePoints 3 and cost 1 everywhere, neighbours get 2 and cells two steps away get 1; cells
	 * three steps away reach 0 and stay unmarked.
	 */
	private void spreadMoveCost(int x, int y, int l) {
		if (selectedUnit != null) {
			if (y >= 0 && y < BattleState.mapRows && x >= 0 && x < BattleState.mapColumns) {
				if (x != selectedUnit.getCellX() || y != selectedUnit.getCellY()) {
					l -= terrainMoveCost(selectedUnit.unitType, x, y);
				}
				if (moveCost[y][x] < l) {
					// An impassable cost of 100 makes l negative for budgets under 100, so such a
					// cell never beats the stored 0 and stays unreachable.
					moveCost[y][x] = (byte) l;
					if (l > 0) {
						spreadMoveCost(x, y - 1, l);
						spreadMoveCost(x, y + 1, l);
						spreadMoveCost(x - 1, y, l);
						spreadMoveCost(x + 1, y, l);
					}
				}
			}
		} else {
			if (BattleState.debugEnabled) {
				System.out.println("unit is null");
			}
		}
	}

	/**
	 * Cost for unitType to enter (x, y). A visible unit of the other side costs 100, which
	 * spreadMoveCost can never pay with a budget under 100. Otherwise the tile level becomes a
	 * terrain index, and the index picks the row of MapData.tileLevels.
	 */
	private int terrainMoveCost(int unitType, int x, int y) {
		int moveCost;
		if (null != BattleState.boardUnitIds[y][x]
				&& BattleState.unitsByName
						.containsKey(BattleState.boardUnitIds[y][x])) {
			Unit riverPos = (Unit) BattleState.unitsByName
					.get(BattleState.boardUnitIds[y][x]);
			if (selectedUnit != null && riverPos.visible
					&& riverPos.key.charAt(0) != selectedUnit.key.charAt(0)) {
				return 100;
			}
		}
		int terrainLevel = MapData.findTileLevel(BattleState.selectedSide,
				BattleState.mapTiles[y][x]);
		int terrainIndex = -1;
		switch (terrainLevel) {
		case 10:
		case 11:
		case 6:
			terrainIndex = 4;
			break;
		case 12:
		case 13:
		case 7:
			terrainIndex = 5;
			break;
		case 5:
			terrainIndex = 6;
			break;
		case 9:
		case 8:
			terrainIndex = 7;
			break;
		case 0:
			terrainIndex = 0;
			break;
		case 1:
		case 2:
			terrainIndex = 1;
			break;
		case 3:
			terrainIndex = 2;
			break;
		case 4:
			terrainIndex = 3;
			break;
		// Levels not listed keep terrainIndex -1.
		default:
		}

		// Translate both the moving unit category and terrain category into
		// move cost.
		switch (unitType) {
		// Types 0 and 1 cannot enter index 6 (level 5); every other index reads
		// tileLevels[index][1].
		case 0:
		case 1:
			if (terrainIndex == 6) {
				moveCost = 100;
			} else {
				moveCost = MapData.tileLevels[terrainIndex][1];
			}
			break;
		// Types 3 and 8 cannot enter index 2 (level 3) instead.
		case 8:
		case 3:
			if (terrainIndex == 2) {
				moveCost = 100;
			} else {
				moveCost = MapData.tileLevels[terrainIndex][1];
			}
			break;
		// Any other type is barred from both indexes 2 and 6.
		default:
			if (terrainIndex == 2 || terrainIndex == 6) {
				moveCost = 100;
			} else {
				moveCost = MapData.tileLevels[terrainIndex][1];
			}
			break;
		}

		return moveCost;
	}

	/**
	 * Rebuilds the command list for selectedUnit, which must be set, and shows it in state 11.
	 * Types 6 and 7 get only occupy at the HQ and standby. A type 0 or 1 unit whose cursor cell
	 * holds an empty type 8 carrier gets only load (6), after occupy if at the HQ, with no
	 * standby.
	 */
	public final void buildActionList() {
		int hqY;
		int hqX;
		if (0 != BattleState.viewSide) {
			hqX = BattleState.ownHqX;
			hqY = BattleState.ownHqY;
		} else {
			hqX = BattleState.enemyHqX;
			hqY = BattleState.enemyHqY;

		}
		actionOptions.removeAllElements();

		screenState = 11;
		if (selectedUnit.getCellX() == hqX && selectedUnit.getCellY() == hqY) {
			actionOptions.addElement(new Integer(5));
		}
		// Apart from types 6, 7 and 8, a unit may attack while ammo >= ammoPerShot; types 0 and 1
		// may also occupy on the listed tiles.
		if (selectedUnit.unitType != 8 && selectedUnit.unitType != 7
				&& selectedUnit.unitType != 6) {
			if (selectedUnit.unitType == 0 || selectedUnit.unitType == 1) {
				if (null != BattleState.boardUnitIds[cursorY][cursorX]
						&& BattleState.unitsByName
								.containsKey(BattleState.boardUnitIds[cursorY][cursorX])) {
					Unit unit = (Unit) BattleState.unitsByName
							.get(BattleState.boardUnitIds[cursorY][cursorX]);
					if (unit.unitType == 8 && unit.stackedUnit == null) {
						actionOptions.addElement(new Integer(6));
						updateActionPopup();
						return;
					}
				}
				if (BattleState.mapTiles[selectedUnit.getCellY()][selectedUnit
						.getCellX()] == MapData.levelTable[BattleState.selectedSide][6]
						|| BattleState.mapTiles[selectedUnit.getCellY()][selectedUnit
								.getCellX()] == MapData.levelTable[BattleState.selectedSide][7]
						|| (0 == BattleState.viewSide && (BattleState.mapTiles[selectedUnit
								.getCellY()][selectedUnit.getCellX()] == MapData.levelTable[BattleState.selectedSide][11] || BattleState.mapTiles[selectedUnit
								.getCellY()][selectedUnit.getCellX()] == MapData.levelTable[BattleState.selectedSide][13]))
						|| (1 == BattleState.viewSide && (BattleState.mapTiles[selectedUnit
								.getCellY()][selectedUnit.getCellX()] == MapData.levelTable[BattleState.selectedSide][10] || BattleState.mapTiles[selectedUnit
								.getCellY()][selectedUnit.getCellX()] == MapData.levelTable[BattleState.selectedSide][12])))
					actionOptions.addElement(new Integer(5));
			}
			if (selectedUnit.ammo >= selectedUnit.ammoPerShot)
				actionOptions.addElement(new Integer(2));
		} else {
			if (selectedUnit.unitType == 8) {
				if ((BattleState.whiteTurn && BattleState.whiteTeam.ammoOnField > 0)
						|| (!BattleState.whiteTurn && BattleState.blackTeam.ammoOnField > 0)) {
					actionOptions.addElement(new Integer(4));
				}
				if (selectedUnit.stackedUnit != null) {
					actionOptions.addElement(new Integer(3));
				}
			}
		}
		// Standby is added last on every path that does not return early.
		actionOptions.addElement(new Integer(1));
		updateActionPopup();

	}

	/**
	 * Same ring pattern as markAttackRange, from distance 1 up to the third argument; setMenuState
	 * passes selectedUnit.sightRange. The centre is never marked.
	 */
	private void computeViewRange(int x, int y, int unitType, boolean flag) {
		if (BattleState.debugEnabled) {
			System.out
					.println("getViewRange:" + x + "_" + y + "_" + unitType + "_" + flag);
		}
		for (int h = 1; h <= unitType; h++) {
			for (int i = 1; i <= h; i++) {
				if (x + i >= 0 && x + i < BattleState.mapColumns && y + h - i >= 0
						&& y + h - i < BattleState.mapRows) {
					viewRange[y + h - i][x + i] = flag;
					if (BattleState.debugEnabled) {
						System.out.println((x + i) + "_" + (y + h - i));
					}
				}
				if (x + h - i >= 0 && x + h - i < BattleState.mapColumns
						&& y - i >= 0 && y - i < BattleState.mapRows) {
					viewRange[y - i][x + h - i] = flag;
					if (BattleState.debugEnabled) {
						System.out.println((x + h - i) + "_" + (y - i));
					}
				}
				if (x - i >= 0 && x - i < BattleState.mapColumns && y - h + i >= 0
						&& y - h + i < BattleState.mapRows) {
					viewRange[y - h + i][x - i] = flag;
					if (BattleState.debugEnabled) {
						System.out.println((x - i) + "_" + (y - h + i));
					}
				}
				if (x - h + i >= 0 && x - h + i < BattleState.mapColumns
						&& y + i >= 0 && y + i < BattleState.mapRows) {
					viewRange[y + i][x - h + i] = flag;
					if (BattleState.debugEnabled) {
						System.out.println((x - h + i) + "_" + (y + i));
					}
				}
			}
		}
	}

	/**
	 * Routes each key to the handler for screenState; 13 and any value without a case drop the
	 * key.
	 */
	public final void handleKey(int key) {
		switch (screenState) {
		case 4:
			handleHealKey(key);
			break;
		case 11:
			handleActionKey(key);
			break;
		case 7:
		case 8:
		case 9:
			handleCursorKey(key);
			break;
		case 0:
			handlePathKey(key);
			break;
		case 2:
			handleSelectKey(key);
			break;
		case 3:
			handleRangeKey(key);
			break;
		case 10:
			handleIdleKey(key);
			break;
		case 14:
			handleConfirmKey(key);
			break;
		case 12:
			handleMainMenuKey(key);
			break;
		}
	}

	/**
	 * Info views (7, 8, 9): arrows roam the whole map, and fire, confirm or back all leave through
	 * cancelAction.
	 */
	private void handleCursorKey(int key) {
		if (key == Key.Codes.left || key == Key.Codes.NUM4) {
			if (cursorX > 0) {
				cursorX--;
				updateSelection();
			}
		} else if (key == Key.Codes.right || key == Key.Codes.NUM6) {
			if (cursorX < BattleState.mapColumns - 1) {
				cursorX++;
				updateSelection();
			}
		} else if (key == Key.Codes.up || key == Key.Codes.NUM2) {
			if (cursorY > 0) {
				cursorY--;
				updateSelection();
			}
		} else if (key == Key.Codes.down || key == Key.Codes.NUM8) {
			if (cursorY < BattleState.mapRows - 1) {
				cursorY++;
				updateSelection();
			}
		} else if (key == Key.Codes.fire || key == Key.Codes.confirm || key == Key.Codes.back) {
			cancelAction();
		}

	}

	/**
	 * Loads the cursor, path, menu and status bar images.
	 */
	private void loadImages() {
		cursorImages = new Image[2];
		int i;
		for (i = 0; i < 2; i++) {
			cursorImages[i] = ImageCache.getImage("cursor_" + i + "");
		}
		rangeImages = new Image[4];
		for (i = 0; i < rangeImages.length; i++) {
			rangeImages[i] = ImageCache.getImage("range_" + i + "");
		}
		cursorOptionImages = new Image[10][2];
		for (i = 0; i < cursorOptionImages.length; i++) {
			for (int j = 0; j < cursorOptionImages[0].length; j++) {
				cursorOptionImages[i][j] = ImageCache.getImage((new StringBuffer())
						.append("cursorOption_").append(i).append("_").append(j).append(
								"").toString());
			}
		}
		selectCursorImage = ImageCache.getImage("selectCursor");
		pathCornerImages = new Image[4];
		for (i = 0; i < 4; i++) {
			pathCornerImages[i] = ImageCache.getImage("path_corner_" + i + "");
		}
		pathCursorImages = new Image[4];
		for (i = 0; i < 4; i++) {
			pathCursorImages[i] = ImageCache.getImage("path_cursor_" + i + "");
		}
		pathXImage = ImageCache.getImage("path_X");
		pathYImage = ImageCache.getImage("path_Y");
		menuFrameImage = ImageCache.getImage("mainMenuOptionFrame");
		menuIconImages = new Image[13][2][2];
		for (i = 0; i < menuIconImages.length; i++) {
			for (int j = 0; j < 2; j++) {
				// Ids 2, 4, 6 and 9 are toggles, so each loads one icon per on and off state;
				// drawMainMenu picks it from the matching flag.
				if (i == 2 || i == 4 || i == 6 || i == 9) {
					for (int k = 0; k < 2; k++) {
						menuIconImages[i][j][k] = ImageCache.getImage((new StringBuffer())
								.append("mainMenu_").append(i).append("_").append(j).append(
										"_").append(k).append("").toString());
					}
				} else {
					menuIconImages[i][j][0] = ImageCache.getImage((new StringBuffer())
							.append("mainMenu_").append(i).append("_").append(j).append("")
							.toString());
				}
			}
		}
		attackCursorImage = ImageCache.getImage("attackCursor");
		forbidCursorImage = ImageCache.getImage("forbitCursor");
		ammoIcon = ImageCache.getImage("state_ammo");
		attackIcon = ImageCache.getImage("state_attack");
		stateBgImage = ImageCache.getImage("state_bg");
		defenceIcon = ImageCache.getImage("state_defence");
		gasIcon = ImageCache.getImage("state_gas");
		jiangShengIcon = ImageCache.getImage("state_JiangSheng");
		totalGasIcon = ImageCache.getImage("state_totalGas");
		zhengFuIcon = ImageCache.getImage("state_ZhengFu");
		hpIcon = ImageCache.getImage("state_hp");
		smallGasIcon = ImageCache.getImage("state_SmallGas");
		healCursorImages = new Image[2];
		for (i = 0; i < 2; i++) {
			healCursorImages[i] = ImageCache.getImage((new StringBuffer()).append(
					"buJiCursor_").append(i).append("").toString());
		}
		attackTipImages = new Image[2];
		for (i = 0; i < attackTipImages.length; i++) {
			if (i == 0) {
				attackTipImages[i] = ImageCache.getImage((new StringBuffer()).append(
						"attackTip_").append(i).append("").toString());
			} else {
				Image src = attackTipImages[0];
				int x = 0;
				int y = 0;
				int width = attackTipImages[0].getWidth();
				int height = attackTipImages[0].getHeight();
				int transform = 2;
				attackTipImages[i] = Image.createImage(src, x, y, width, height,
						transform);
			}
		}
		attackPlusImage = ImageCache.getImage("attackPlus");
		attackTipFont = ImageCache.getImage("attackTipFont");
	}

	/**
	 * Main menu (screenState 12): up and down wrap around the page. Fire, confirm or NUM5 run the
	 * highlighted id, and most ids also start the slide out.
	 */
	private void handleMainMenuKey(int key) {
		// keys are ignored while the menu is still sliding
		if (!menuOpen || menuOffsetX != 0)
			return;
		if (key == Key.Codes.up || key == Key.Codes.NUM2) {
			// Wraps: up from row 0 on page 2's six rows goes to row 5.
			actionSelected = actionSelected > 0 ? actionSelected - 1 : menuOptions[menuPage].length - 1;
		} else if (key == Key.Codes.down || key == Key.Codes.NUM8) {
			actionSelected = actionSelected < menuOptions[menuPage].length - 1 ? actionSelected + 1 : 0;
		} else if (key == Key.Codes.back) {
			closeMainMenu();
		} else if (key == Key.Codes.fire || key == Key.Codes.confirm || key == Key.Codes.NUM5) {
			switch (menuOptions[menuPage][actionSelected])
			{
			case 0:
				game.openUnitMenu();
				closeMainMenu();
				break;
			case 1:
				closeMainMenu();	break;
				
			case 2:
			{
				// Turning waitOnTurnEnd off closes the menu; turning it on keeps the menu open.
				if (game.waitOnTurnEnd) {
					game.waitOnTurnEnd = false;
					closeMainMenu();
				} else {
					game.waitOnTurnEnd = true;
				}
			}	break;
			case 3:
			{
				// Asking for the ammo config happens only while game.configSent is false;
				// otherwise nothing happens.
				if (!game.configSent) {
					game.askAmmoConfig();
					closeMainMenu();
				}
			}	break;
			case 4:
			{
				// Id 4 only flips chatUnread and leaves the menu open; its icon follows the flag.
				if (game.chatUnread) {
					game.chatUnread = false;
				} else {
					game.chatUnread = true;
				}
			}	break;
			case 5:
				// The round switch carries game.turnSeconds as text.
				game.control.addRoundSwitch(game.turnSeconds + "");
				closeMainMenu();	break;
			case 6:
			{
				if (game.inBattleView) {
					game.inBattleView = false;
				} else {
					game.inBattleView = true;
				}
			}	break;
			case 7:
				RedWarCanvas.openChat();
				break;
			case 8:
			{
				// A peace request goes out only while drawRequestCount is below 1; after that a
				// dialog shows instead.
				if (game.drawRequestCount < 1) {
					game.sendPeaceRequest();
					closeMainMenu();
				} else {
					String targetState = null;
					String leftLabel = null;
					String rightLabel = null;
					// The dialog's single label goes on whichever soft key the back key maps to.
					if (Key.Codes.back == Key.Codes.rightSoft) {
						rightLabel = "返回";
						targetState = "每回合只能求和一次";
					} else {
						leftLabel = "返回";
						targetState = "每回合只能求和一次";
					}
					game.showDialog(targetState, leftLabel, rightLabel);
					closeMainMenu();
				}
			}	break;
					
			case 9:
				// Toggles soundOn together with the music. Turning it on plays wo.mid on
				// myTurn and di.mid otherwise. A sound failure is printed, and the toggle stays
				// changed.
				if (BattleState.soundOn) {
					BattleState.soundOn = false;
					try {
						SoundPlayer.MidiPlayer.stop();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					BattleState.soundOn = true;
					try {
						if (!BattleState.myTurn) {
							SoundPlayer.MidiPlayer.play(0, "/sound/di.mid");
						} else {
							SoundPlayer.MidiPlayer.play(0, "/sound/wo.mid");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 10:
				game.askSurrender();
				closeMainMenu();
				break;
			case 11:
			{
				// Outside standalone play the game exits directly; standalone play returns to the
				// list screen.
				if (!RedWarCanvas.standalone) {
					RedWarGameLogic.directExitGame();
				} else {
					RedWarCanvas.requestListScreen();
				}
			}	break;
			case 12:
				game.switchView();
				closeMainMenu();	break;
			}
		}
	}

	/**
	 * Opens the page for the current situation, hidden at -64, and lets tick slide it in. Page 2's
	 * six rows give menuHeight 17 * 5 + 30 = 115, placed so the bottom meets screenH. Keys count
	 * only once tick has brought menuOffsetX to 0.
	 */
	private void openMainMenu() {
		if (BattleState.debugEnabled) {
			System.out.println("打开主菜单");
		}
		// The minimap is reset only outside standalone play.
		if (!RedWarCanvas.standalone) {
			game.resetMinimap();
		}
		if (!BattleState.paused) {
			if (BattleState.myTurn) {
				menuPage = 0;
			} else {
				menuPage = 1;
			}
		} else {
			menuPage = 2;
		}
		menuHeight = 17 * (menuOptions[menuPage].length - 1) + 14 + 16;
		menuOpen = true;
		menuOffsetX = -64;
		menuOffsetY = game.screenH - menuHeight;
		// The slide in steps -64 → -32 → -16 → -8, then snaps to 0 when slideSpeed reaches 4.
		slideSpeed = 32;
		screenState = 12;
		actionSelected = 0;
	}

	/**
	 * Stores the painter for drawImage, then draws the layers for screenState. Range tints go
	 * under the cursor, except in state 9, where the sight tint is drawn after it. State 0 draws
	 * no cursor, since the path's end arrow marks it. States 13 and 14 draw nothing here.
	 */
	public final void render(Painter g) {
		canvas = g;
		switch (screenState) {
		case 10:
			drawOverlay(g);
			break;
		case 11:
			drawOverlay(g);
			drawActionList(g);
			break;
		case 7:
			drawReachable(g);
			drawOverlay(g);
			break;
		case 8:
			drawMoveRange(g);
			drawOverlay(g);
			break;
		case 9:
			drawOverlay(g);
			drawAttackRange(g);
			break;
		case 0:
			drawReachable(g);
			drawPath(g);
			break;
		case 12:
			drawMainMenu(g);
			break;
		case 2:
			drawMoveRange(g);
			drawOverlay(g);
			break;
		case 3:
			drawTargetRange(g);
			drawOverlay(g);
			break;
		case 4:
			drawTargetRange(g);
			drawOverlay(g);
			break;
		}
	}

	/**
	 * Draws the attack range cells around the selected unit.
	 */
	private void drawMoveRange(Painter g) {
		int startx = selectedUnit.getCellX() - selectedUnit.rangeOffsets[1] < 0
				? 0
				: selectedUnit.getCellX() - selectedUnit.rangeOffsets[1];
		int starty = selectedUnit.getCellY() - selectedUnit.rangeOffsets[1] < 0
				? 0
				: selectedUnit.getCellY() - selectedUnit.rangeOffsets[1];
		int endx = selectedUnit.getCellX() + selectedUnit.rangeOffsets[1];
		int endY = selectedUnit.getCellY() + selectedUnit.rangeOffsets[1];
		for (int x = starty; x <= endY && x < BattleState.mapRows; x++) {
			for (int y = startx; y <= endx && y < BattleState.mapColumns; y++) {
				if (reachable[x][y]) {
					g.setClip(y * cellSize, x * cellSize, cellSize, cellSize);
					drawImage(rangeImages[1], y * cellSize, x * cellSize, g.TOP | g.LEFT);
				}
			}
		}
	}

	/**
	 * Marks the eight cells around the selected unit.
	 */
	private void drawTargetRange(Painter painter) {
		// The eight cells are tinted whatever they hold; the target checks decide separately which
		// can be chosen.
		if (selectedUnit != null) {
			int maxX = selectedUnit.getCellX() + 1;
			int maxY = selectedUnit.getCellY() + 1;
			int startX = selectedUnit.getCellX() - 1 < 0 ? 0 : selectedUnit.getCellX() - 1;
			int startY = selectedUnit.getCellY() - 1 < 0 ? 0 : selectedUnit.getCellY() - 1;
			for (int y = startY; y <= maxY && y < BattleState.mapRows; y++) {
				for (int x = startX; x <= maxX && x < BattleState.mapColumns; x++) {
					if (y == selectedUnit.getCellY() && x == selectedUnit.getCellX()) {
						continue;
					}
					painter.setClip(x * cellSize, y * cellSize, cellSize, cellSize);
					drawImage(rangeImages[2], x * cellSize, y * cellSize, painter.TOP | painter.LEFT);
				}
			}
			return;
		} else {
			if (BattleState.debugEnabled) {
				System.out.println("unit is null");
			}
			return;
		}
	}

	/**
	 * Draws the cursor for the current mode and, when aiming at an enemy, the
	 * damage tip.
	 */
	private void drawOverlay(Painter painter) {
		// Each branch draws within the map's pixel area.
		painter.setClip(0, 0, game.mapWidthPx, game.mapHeightPx);

		// Attack-target mode: a centred forbid or attack cursor, plus a damage tip when the
		// hovered unit is visible and from the other side.
		if (screenState == 2) {
			painter.setClip(0, 0, game.mapWidthPx, game.mapHeightPx);
			if (cursorBlocked) {
				int xSet = cellSize;
				int ySet = cellSize;
				int x = cursorPixelX + xSet / 2;
				int y = cursorPixelY + ySet / 2;
				int anchor = painter.HCENTER;
				int anchor1 = painter.VCENTER;
				anchor |= anchor1;
				drawImage(forbidCursorImage, x, y, anchor);
			} else {
				int xSet = cellSize;
				int ySet = cellSize;
				int x = cursorPixelX + xSet / 2;
				int y = cursorPixelY + ySet / 2;
				int anchor = painter.HCENTER;
				int anchor1 = painter.VCENTER;
				anchor |= anchor1;
				drawImage(attackCursorImage, x, y, anchor);
				if (hoveredUnit != null && hoveredUnit.visible
						&& hoveredUnit.key.charAt(0) != selectedUnit.key.charAt(0)) {
					int counterTable = Unit.counterTable[selectedUnit.unitType][hoveredUnit.unitType];
					int tipX;
					int tipY;
					// When the cursor is closer to the left edge than the tip is wide, the
					// mirrored tip goes to the cursor's right; otherwise the plain tip sits to its
					// left. Both are centred vertically on the cell.
					if (cursorPixelX < attackTipImages[0].getWidth()) {
						tipX = cursorPixelX + cellSize;
						tipY = cursorPixelY + (cellSize - attackTipImages[1].getHeight()) / 2;
						drawImage(attackTipImages[1], tipX, tipY, painter.TOP | painter.LEFT);
					} else {
						tipX = cursorPixelX - attackTipImages[0].getWidth();
						tipY = cursorPixelY + (cellSize - attackTipImages[1].getHeight()) / 2;
						drawImage(attackTipImages[0], tipX, tipY, painter.TOP | painter.LEFT);
					}
					int x3 = tipX + 7;
					int y3 = tipY + 2;
					int anchor2 = painter.TOP;
					int anchor3 = painter.LEFT;
					anchor2 |= anchor3;
					drawImage(attackTipFont, x3, y3, anchor2);

					// attackPlusImage holds two 5 px signs: a value >= 0 shows the first, a
					// negative one shifts the image 5 px left in the same clip to show the second,
					// then draws the magnitude. -3 shows the second sign, then 3.
					if (counterTable >= 0) {
						painter.setClip(tipX + 32, tipY + 4, 5, 7);
						drawImage(attackPlusImage, tipX + 32, tipY + 4, painter.TOP | painter.LEFT);
					} else {
						if (counterTable < 0) {
							painter.setClip(tipX + 32, tipY + 4, 5, 7);
							drawImage(attackPlusImage, tipX + 32 - 5, tipY + 4, painter.TOP | painter.LEFT);
							counterTable *= -1;
						}
					}
					// drawNumber sets its own clip for each digit and clears it to the full view
					// afterwards.
					drawNumber(painter, game.smallNumberImages[3], counterTable, tipX + 38, tipY + 4);
				}
			}
		} else if (screenState == 3) {
			painter.setClip(0, 0, game.mapWidthPx, game.mapHeightPx);
			int xSet = cellSize;
			int ySet = cellSize;
			int x = cursorPixelX + xSet / 2;
			int y = cursorPixelY + ySet / 2;
			int anchor = painter.HCENTER;
			int anchor1 = painter.VCENTER;
			// Unload mode shows Unit.loadingIcon on a free cell and the forbid cursor otherwise.
			Image cursorImage = cursorBlocked ? forbidCursorImage : Unit.loadingIcon;
			anchor |= anchor1;
			drawImage(cursorImage, x, y, anchor);
		} else if (screenState == 4) {
			painter.setClip(0, 0, game.mapWidthPx, game.mapHeightPx);
			if (cursorBlocked) {
				int xSet = cellSize;
				int ySet = cellSize;
				int x = cursorPixelX + xSet / 2;
				int y = cursorPixelY + ySet / 2;
				int anchor = painter.HCENTER;
				int anchor1 = painter.VCENTER;
				anchor |= anchor1;
				drawImage(forbidCursorImage, x, y, anchor);
			} else {
				// Supply mode on a free cell draws both heal cursor pieces centred at offsets from
				// cursorOffsetX and cursorOffsetY, so they bob with animFrame.
				for (int i = 0; i < 2; i++) {
					int ySet = cursorOffsetX[i][animFrame];
					int x = cursorPixelX + ySet;
					int k = cursorPixelY;
					int l = cursorOffsetY[i][animFrame];
					int anchor = k + l;
					Image buJiCourserImage = healCursorImages[i];
					int transform = painter.HCENTER;
					int i1 = painter.VCENTER;
					transform |= i1;
					drawImage(buJiCourserImage, x, anchor, transform);

				}
			}
		} else if (cursorImages != null) {

			// Cursor colour: image 0 on myTurn, 1 otherwise.
			side = BattleState.myTurn ? 0 : 1;
			if (cursorImages[side] != null) {
				// the four corners come from one strip of corner images
				painter.setClip(cursorPixelX + animFrame * 3, cursorPixelY + animFrame * 3, cornerWidth, cornerHeight);
				drawImage(cursorImages[side], cursorPixelX + animFrame * 3, cursorPixelY + animFrame * 3, painter.TOP | painter.LEFT);

				// Top-right corner: clip at cellSize - cornerWidth - 3 * animFrame, which is 25 -
				// 7 - 3 = 15 px in on frame 1. The strip is shifted left by one cornerWidth so its
				// second piece fills the clip.
				painter.setClip(cursorPixelX + cellSize - cornerWidth - animFrame * 3, cursorPixelY + animFrame * 3, cornerWidth, cornerHeight);
				drawImage(cursorImages[side], (cursorPixelX + cellSize - cornerWidth - animFrame * 3) - cornerWidth, cursorPixelY + animFrame * 3,
						painter.TOP | painter.LEFT);

				// Bottom-right uses the third piece (shift 2 * cornerWidth), and the next corner,
				// bottom-left, uses the fourth (shift 3 * cornerWidth).
				painter.setClip(cursorPixelX + cellSize - cornerWidth - animFrame * 3, cursorPixelY + cellSize - cornerHeight - animFrame * 3, cornerWidth, cornerHeight);
				drawImage(cursorImages[side],
						(cursorPixelX + cellSize - cornerWidth - animFrame * 3) - cornerWidth * 2,
						(cursorPixelY + cellSize - cornerHeight - animFrame * 3),
						painter.TOP | painter.LEFT);

				painter.setClip(cursorPixelX + animFrame * 3, cursorPixelY + cellSize - cornerHeight - animFrame * 3, cornerWidth,
						cornerHeight);
				drawImage(cursorImages[side], (cursorPixelX + animFrame * 3) - cornerWidth * 3, (cursorPixelY + cellSize - cornerHeight - animFrame * 3),
						painter.TOP | painter.LEFT);
			}
		}
	}

	/**
	 * Draws the popup at popupX/popupY, with rows 15 px apart from popupY + 5. The highlighted row
	 * uses image column 1. The selection arrows are drawn on that row.
	 */
	private void drawActionList(Painter painter) {
		painter.setClip(0, 0, game.mapWidthPx, game.mapHeightPx);
		painter.setColor(0x20211b);
		painter.fillRoundRect(popupX, popupY, popupWidth, popupHeight, 5, 5);
		painter.setColor(0xce7c12);
		painter.drawRoundRect(popupX, popupY, popupWidthLimit, popupHeightLimit, 6, 6);
		int actionCount = actionOptions.size();
		for (int x = 0; x < actionCount; x++) {
			if (actionSelected != x) {
				drawImage(cursorOptionImages[((Integer) actionOptions.elementAt(x)).intValue()][0],
						popupX + 10, popupY + 5 + x * 15, painter.TOP | painter.LEFT);
			} else {
				drawImage(cursorOptionImages[((Integer) actionOptions.elementAt(x)).intValue()][1],
						popupX + 10, popupY + 5 + x * 15, painter.TOP | painter.LEFT);
			}
		}
		for (int x = 0; x < 2; x++) {
			// Both arrows come from selectCursorImage: arrow 0 clips its first 5 px and arrow 1,
			// drawn 5 px further left, its second 5 px.
			painter.setClip(popupX + 10 + popupOffsets[actionKind][x], popupY + 5
					+ actionSelected * 15 + 2, 5, 7);
			drawImage(selectCursorImage, popupX + 10 + popupOffsets[actionKind][x] - x * 5, popupY + 5
					+ actionSelected * 15 + 2, painter.TOP | painter.LEFT);
		}
	}

	/**
	 * Prints the stored hoverKey and the cursor cell in white at the top left, only after a board
	 * id without a unit entry was met.
	 */
	public final void drawHoverInfo(Painter painter) {
		painter.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
		painter.setColorRGB(255, 255, 255);
		if (hoverKey != null) {
			painter.drawString("key:" + hoverKey, 0, 0, painter.TOP | painter.LEFT);
			painter.drawString("cursorGameX:" + cursorX, 0, 20, painter.TOP | painter.LEFT);
			painter.drawString("cursorGameY:" + cursorY, 0, 40, painter.TOP | painter.LEFT);
		}
	}

	/**
	 * Every menu coordinate is shifted by -game.viewX and -game.viewY, the view offset
	 * updateActionPopup also subtracts; the clip is 1 px larger than the 64 px box so the outline
	 * fits.
	 */
	private void drawMainMenu(Painter painter) {
		painter.setClip(menuOffsetX + -game.viewX, menuOffsetY + -game.viewY, 64 + 1, menuHeight + 1);
		painter.setColor(0x20211b);
		painter.fillRoundRect(menuOffsetX + -game.viewX, menuOffsetY + -game.viewY, 64, menuHeight, 5, 5);
		painter.setColor(0x857037);
		painter.drawRoundRect(menuOffsetX + -game.viewX, menuOffsetY + -game.viewY, 64, menuHeight, 6, 6);
		for (int x = 0; x < menuOptions[menuPage].length; x++) {
			drawImage(menuFrameImage, menuOffsetX + -game.viewX + 6, menuOffsetY + -game.viewY + 8 + 17 * x, painter.TOP | painter.LEFT);
			int iconState = 0;
			// For the four toggle ids the icon state follows its flag; other ids always use state
			// 0.
			if (menuOptions[menuPage][x] == 2) {
				iconState = !game.waitOnTurnEnd ? 0 : 1;
			} else if (menuOptions[menuPage][x] == 4) {
				iconState = !game.chatUnread ? 0 : 1;
			} else if (menuOptions[menuPage][x] == 6) {
				iconState = !game.inBattleView ? 0 : 1;
			} else if (menuOptions[menuPage][x] == 9) {
				iconState = !BattleState.soundOn ? 0 : 1;
			}
			Image iconImage;
			if (actionSelected == x) {
				iconImage = menuIconImages[menuOptions[menuPage][x]][1][iconState];
				drawImage(iconImage, menuOffsetX + -game.viewX + 6 + 2, menuOffsetY + -game.viewY + 8 + 1 + 17 * x, painter.TOP | painter.LEFT);
			} else {
				iconImage = menuIconImages[menuOptions[menuPage][x]][0][iconState];
				drawImage(iconImage, menuOffsetX + -game.viewX + 6 + 2, menuOffsetY + -game.viewY + 8 + 1 + 17 * x, painter.TOP | painter.LEFT);
			}
		}
	}

	/**
	 * Scans the square of radius movePoints around the unit and tints every reached cell except the
	 * unit's own.
	 */
	private void drawReachable(Painter g) {
		// The square of radius movePoints bounds the scan; cells with moveCost above 0 get
		// rangeImages[0].
		if (selectedUnit != null) {
			int xRadius = selectedUnit.movePoints;
			int yRadius = xRadius;
			int maxX = selectedUnit.getCellX() + xRadius;
			int maxY = selectedUnit.getCellY() + yRadius;
			int i1 = selectedUnit.getCellX() - xRadius < 0 ? 0 : selectedUnit.getCellX() - xRadius;
			int j1 = selectedUnit.getCellY() - yRadius < 0 ? 0 : selectedUnit.getCellY() - yRadius;

			for (int cellY = j1; cellY <= maxY && cellY < BattleState.mapRows; cellY++) {
				for (int cellX = i1; cellX <= maxX && cellX < BattleState.mapColumns; cellX++) {
					if (cellX == selectedUnit.getCellX() && cellY == selectedUnit.getCellY()) {
						continue;
					}
					if (moveCost[cellY][cellX] > 0) {
						g.setClip(cellX * cellSize, cellY * cellSize, cellSize, cellSize);
						drawImage(rangeImages[0], cellX * cellSize, cellY * cellSize, g.TOP | g.LEFT);

					}
				}
			}

			return;
		} else {
			if (BattleState.debugEnabled) {
				System.out.println("unit is null");
			}
			return;
		}
	}

	/**
	 * Draws a non-negative num left-aligned from a strip of ten equal digit cells. The do-while
	 * counts at least one digit, so 0 draws "0". For 305, n1 grows to 1000 and len is 3, then the
	 * loop takes 3, 0 and 5 in turn.
	 */
	private void drawNumber(Painter g, Image img, int num, int x, int y) {
		int len = 0;
		int n1 = 1;
		do {
			len++;
			n1 *= 10;
		} while (num / n1 != 0);

		// the image holds the ten digits side by side
		int width = img.getWidth() / 10;
		int height = img.getHeight();

		for (int i = 0; i < len; i++) {
			n1 /= 10;
			int numImageIndex = num / n1;
			num -= numImageIndex * n1;

			g.setClip(x + i * (width + 1), y, width, height);
			drawImage(img, x + i * (width + 1) - numImageIndex * width, y, g.TOP | g.LEFT);
		}
		// Leaves the clip at the full view for later drawing.
		g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
	}

	/**
	 * Same digit drawing as drawNumber, centred on (x, y): with width 6 and two digits the first
	 * starts at x - 6 and the top at y - height / 2.
	 */
	private void drawNumberCentered(Painter g, Image img, int num, int x, int y) {
		int len = 0;
		int n1 = 1;
		do {
			len++;
			n1 *= 10;
		} while (num / n1 != 0);
		int width = img.getWidth() / 10;
		int height = img.getHeight();
		int x2 = x - width * len / 2;
		int y2 = y - height / 2;
		for (int i = 0; i < len; i++) {
			n1 /= 10;
			int numImageIndex = num / n1;
			num -= numImageIndex * n1;
			g.setClip(x2 + i * (width + 1), y2, width, height);
			drawImage(img, x2 + i * (width + 1) - numImageIndex * width, y2, g.TOP | g.LEFT);
		}
		g.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
	}

	/**
	 * Chooses one sprite per node after the first; the first node is the unit's own cell and is
	 * left undrawn. The last node gets the arrow for the step from the previous node. A middle
	 * node gets a straight piece when its neighbours share a row or column, and a corner
	 * otherwise.
	 */
	private void drawPath(Painter painter) {
		if (pathNodes != null) {
			int i = pathNodes.size();
			Image image = null;
			for (int j = 1; j < i; j++) {
				if (j == i - 1) {
					if (((PathStep) pathNodes.elementAt(j)).cellX < ((PathStep) pathNodes.elementAt((j - 1)))
							.cellX) {
						image = pathCursorImages[0];
					} else if (((PathStep) pathNodes.elementAt(j)).cellX > ((PathStep) pathNodes.elementAt(
							(j - 1))).cellX) {
						image = pathCursorImages[1];
					} else if (((PathStep) pathNodes.elementAt(j)).cellY < ((PathStep) pathNodes.elementAt(
							(j - 1))).cellY) {
						image = pathCursorImages[2];
					} else if (((PathStep) pathNodes.elementAt(j)).cellY > ((PathStep) pathNodes.elementAt(
							(j - 1))).cellY) {
						image = pathCursorImages[3];
					}
				} else {
					if (((PathStep) pathNodes.elementAt((j + 1))).cellY == ((PathStep) pathNodes.elementAt(
							(j - 1))).cellY) {
						image = pathXImage;
					} else if (((PathStep) pathNodes.elementAt((j + 1))).cellX == ((PathStep) pathNodes.elementAt(
							(j - 1))).cellX) {
						image = pathYImage;
					} else {
						int k = ((PathStep) pathNodes.elementAt((j - 1))).cellX;
						int l = ((PathStep) pathNodes.elementAt((j - 1))).cellY;
						int i1 = ((PathStep) pathNodes.elementAt(j)).cellX;
						int j1 = ((PathStep) pathNodes.elementAt(j)).cellY;
						int k1 = ((PathStep) pathNodes.elementAt((j + 1))).cellX;
						int l1 = ((PathStep) pathNodes.elementAt((j + 1))).cellY;
						// Arrived along a row: the corner follows which way it came in and whether
						// the next node lies below or above.
						if (j1 == l) {
							if (i1 < k) {
								if (j1 < l1) {
									image = pathCornerImages[0];
								} else if (j1 > l1) {
									image = pathCornerImages[3];
								}
							} else if (i1 > k) {
								if (j1 < l1) {
									image = pathCornerImages[1];
								} else if (j1 > l1) {
									image = pathCornerImages[2];
								}
							}
						} else if (j1 < l) {
							if (i1 < k1) {
								image = pathCornerImages[0];
							} else if (i1 > k1) {
								image = pathCornerImages[1];
							}
						} else if (j1 > l) {
							if (i1 < k1) {
								image = pathCornerImages[3];
							} else if (i1 > k1) {
								image = pathCornerImages[2];
							}
						}
					}
				}
				// image keeps the previous node's sprite when no branch assigns a new one.
				if (image != null) {
					painter.setClip(((PathStep) pathNodes.elementAt(j)).cellX * cellSize,
							((PathStep) pathNodes.elementAt(j)).cellY * cellSize, cellSize, cellSize);
					drawImage(image, ((PathStep) pathNodes.elementAt(j)).cellX * cellSize,
							((PathStep) pathNodes.elementAt(j)).cellY * cellSize, painter.TOP | painter.LEFT);
				}
			}

			return;
		} else {
			if (BattleState.debugEnabled) {
				System.out.println("path is null");
			}
			return;
		}
	}

	/**
	 * Draws the status bar with the terrain or unit details under the cursor.
	 */
	public final void drawStatusPanel(Painter painter) {
		painter.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);

		// The status bar sits at the bottom of the view; every y below is measured from baseY.
		int baseY = RedWarCanvas.viewHeight - stateBgImage.getHeight();

		// Beginner hints apply only with the newbie room flag and no visible unit under the
		// cursor; the text colour depends on selectedSide.
		if (PrepareScreen.newbieRoomFlag) {
			if (hoveredUnit == null) {
				if (BattleState.mapTiles[cursorY][cursorX] == MapData.levelTable[BattleState.selectedSide][6]) {
					if (BattleState.selectedSide == 0) {
						painter.setColor(0xbde4e6);
					} else {
						painter.setColorRGB(0, 0, 0);
					}
					painter.setFont(font);
					painter.drawString("用步兵占领后可用作补血站", RedWarCanvas.viewWidth, baseY, painter.RIGHT | painter.BOTTOM);
				} else if (BattleState.mapTiles[cursorY][cursorX] == MapData.levelTable[BattleState.selectedSide][7]) {
					if (BattleState.selectedSide == 0) {
						painter.setColor(0xbde4e6);
					} else {
						painter.setColorRGB(0, 0, 0);
					}
					painter.setFont(font);
					painter.drawString("用步兵占领后可增加燃料", RedWarCanvas.viewWidth, baseY, painter.RIGHT | painter.BOTTOM);
				} else if ((BattleState.mapTiles[cursorY][cursorX] == MapData.levelTable[BattleState.selectedSide][9] && 1 == BattleState.viewSide)
						|| (BattleState.mapTiles[cursorY][cursorX] == MapData.levelTable[BattleState.selectedSide][8] && 0 == BattleState.viewSide)) {
					if (BattleState.selectedSide == 0) {
						painter.setColor(0xbde4e6);
					} else {
						painter.setColorRGB(0, 0, 0);
					}
					painter.setFont(font);
					painter.drawString("站在总部可以用配置的弹药补给", RedWarCanvas.viewWidth, baseY, painter.RIGHT | painter.BOTTOM);
				} else if ((BattleState.mapTiles[cursorY][cursorX] == MapData.levelTable[BattleState.selectedSide][11] && 1 == BattleState.viewSide)
						|| (BattleState.mapTiles[cursorY][cursorX] == MapData.levelTable[BattleState.selectedSide][10] && 0 == BattleState.viewSide)) {
					if (BattleState.selectedSide == 0) {
						painter.setColor(0xbde4e6);
					} else {
						painter.setColorRGB(0, 0, 0);
					}
					painter.setFont(font);
					painter.drawString("站在城市可以补血", RedWarCanvas.viewWidth, baseY, painter.RIGHT | painter.BOTTOM);
				}
			}

		}

		if (stateBgImage != null) {
			drawImage(stateBgImage, 0, 0 + baseY, painter.TOP | painter.LEFT);
		}
		int y;
		// The number shown is 40 - turnSeconds, only while not paused on myTurn.
		if (!BattleState.paused && BattleState.myTurn) {
			// Centred at x 164 in the medium digits: with turnSeconds 12 it shows 28.
			drawNumberCentered(painter, game.mediumNumberImages[1],
					40 - game.turnSeconds, 164, baseY + 14);
		}
		y = baseY + 3;
		drawImage(totalGasIcon, 127, y, painter.TOP | painter.LEFT);
		int fuel = 0;
		// The viewing side's fuel: white for viewSide 0, black otherwise.
		fuel = BattleState.viewSide == 0 ? BattleState.whiteFuel : BattleState.blackFuel;
		// Fuel is drawn normally unless the hovered unit needs more than is left; then it is drawn
		// in smallNumberImages[3] and only while blink is set.
		if (hoveredUnit == null || fuel >= hoveredUnit.fuelCost) {
			drawNumberCentered(painter, game.smallNumberImages[0], fuel, 142, y + 11);
		} else {
			if (blink) {
				drawNumberCentered(painter, game.smallNumberImages[3], fuel, 142, y + 11);
			}
		}
		y = baseY + 8;
		// Terrain value for the cursor cell; shown as the defence figure for an empty cell and
		// added to the hovered unit's defense.
		int bonus = MapData.lookupTile(cursorX, cursorY, 0);
		if (hoveredUnit == null) {
			drawImage(defenceIcon, 2, y,
					painter.TOP | painter.LEFT);
			// zhengFuIcon holds two 5 px signs: a negative bonus draws the image at 9 in the clip
			// from 14, showing its second sign beside the magnitude; a positive one draws at 14,
			// showing the first.
			if (bonus < 0) {
				drawNumber(painter, game.smallNumberImages[2], -bonus, 20, y + 3);
				painter.setClip(14, y + 3, 5, 7);
				drawImage(zhengFuIcon, 9, y + 3, painter.TOP | painter.LEFT);
				painter.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
			} else {
				drawNumber(painter, game.smallNumberImages[2], bonus, 20, y + 3);
				if (bonus > 0) {
					painter.setClip(14, y + 3, 5, 7);
					drawImage(zhengFuIcon, 14, y + 3, painter.TOP | painter.LEFT);
					painter.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
				}
			}
			// HQ tiles (levelTable 8/9) show ammo: whiteTeam's ammoOnField on tile 8, blackTeam's
			// otherwise. They show the hp bonus too when hqRepair is above 0.
			if (BattleState.mapTiles[cursorY][cursorX] == MapData.levelTable[BattleState.selectedSide][9]
					|| BattleState.mapTiles[cursorY][cursorX] == MapData.levelTable[BattleState.selectedSide][8]) {
				// With hqRepair above 0 the hp bonus takes x 34, so the ammo pool moves to x 63;
				// otherwise the ammo pool sits at x 34.
				if (MapData.hqRepair > 0) {
					y = baseY + 10;
					drawImage(hpIcon, 34, y, painter.TOP | painter.LEFT);
					drawNumber(painter, game.smallNumberImages[2],
							MapData.hqRepair, 51, y + 1);
					painter.setClip(45, y + 1, 5, 7);
					drawImage(zhengFuIcon, 45, y + 1, painter.TOP | painter.LEFT);

					short supHp = 0;
					y = baseY + 8;
					drawImage(ammoIcon, 63, y, painter.TOP | painter.LEFT);
					int ammo = (int) (BattleState.mapTiles[cursorY][cursorX] == MapData.levelTable[BattleState.selectedSide][8]
							? BattleState.whiteTeam
							: BattleState.blackTeam).ammoOnField;
					drawNumber(painter, game.smallNumberImages[2], ammo, 76, y + 3);
					painter.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
				} else {
					y = baseY + 8;
					drawImage(ammoIcon, 34, y, painter.TOP | painter.LEFT);
					int remainingAmmo = (int) (BattleState.mapTiles[cursorY][cursorX] == MapData.levelTable[BattleState.selectedSide][8]
							? BattleState.whiteTeam
							: BattleState.blackTeam).ammoOnField;
					drawNumber(painter, game.smallNumberImages[2], remainingAmmo, 47, y + 3);
				}
			} else if (BattleState.mapTiles[cursorY][cursorX] == MapData.levelTable[BattleState.selectedSide][6]
					|| BattleState.mapTiles[cursorY][cursorX] == MapData.levelTable[BattleState.selectedSide][11]
					|| BattleState.mapTiles[cursorY][cursorX] == MapData.levelTable[BattleState.selectedSide][10]) {
				y = baseY + 10;
				drawImage(hpIcon, 34, y, painter.TOP | painter.LEFT);
				drawNumber(painter, game.smallNumberImages[2], MapData.cityRepair, 51, y + 1);
				painter.setClip(45, y + 1, 5, 7);
				drawImage(zhengFuIcon, 45, y + 1, painter.TOP | painter.LEFT);
				painter.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
			} else if (BattleState.mapTiles[cursorY][cursorX] == MapData.levelTable[BattleState.selectedSide][7]
					|| BattleState.mapTiles[cursorY][cursorX] == MapData.levelTable[BattleState.selectedSide][13]
					|| BattleState.mapTiles[cursorY][cursorX] == MapData.levelTable[BattleState.selectedSide][12]) {
				y = baseY + 6;
				drawImage(smallGasIcon, 34, y, painter.TOP | painter.LEFT);
				drawNumber(painter, game.smallNumberImages[2], MapData.factoryIncome, 51, y + 5);
				painter.setClip(45, y + 5, 5, 7);
				drawImage(zhengFuIcon, 45, y + 5, painter.TOP | painter.LEFT);
				painter.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
			}
		} else {
			// A visible unit shows defense plus terrain bonus, attack, fuel cost and ammo, in that
			// order from left to right.
			y = baseY + 8;
			drawImage(defenceIcon, 2, y, painter.TOP | painter.LEFT);
			drawNumber(painter, game.smallNumberImages[2], (hoveredUnit.defense + bonus), 20, y + 3);
			// jiangShengIcon holds two 7 px marks: a negative bonus draws it at 13 to show the
			// first, a positive one at 6 to show the second in the same clip.
			if (bonus < 0) {
				painter.setClip(13, y + 3, 7, 8);
				drawImage(jiangShengIcon, 13, y + 3, painter.TOP | painter.LEFT);
				painter.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
			} else if (bonus > 0) {
				painter.setClip(13, y + 3, 7, 8);
				drawImage(jiangShengIcon, 6, y + 3, painter.TOP | painter.LEFT);
				painter.setClip(0, 0, RedWarCanvas.viewWidth, RedWarCanvas.viewHeight);
			}
			y = baseY + 8;
			drawImage(attackIcon, 34, y, painter.TOP | painter.LEFT);
			drawNumber(painter, game.smallNumberImages[2], hoveredUnit.attackPower, 47, y + 3);

			y = baseY + 6;
			drawImage(gasIcon, 63, y, painter.TOP | painter.LEFT);
			drawNumber(painter, game.smallNumberImages[2], hoveredUnit.fuelCost, 76, y + 5);

			y = baseY + 8;
			drawImage(ammoIcon, 87, y, painter.TOP | painter.LEFT);
			// The last value is ammo, except for type 8 units, which show their side's ammoOnField chosen
			// by the key's first character.
			int displayValue = hoveredUnit.unitType != 8
					? hoveredUnit.ammo
					: (int) (hoveredUnit.key.charAt(0) == '\u767d'
							? BattleState.whiteTeam
							: BattleState.blackTeam).ammoOnField;
			drawNumber(painter, game.smallNumberImages[2], displayValue, 100, y + 3);
		}
	}

	/**
	 * Draws the view range cells around the selected unit.
	 */
	private void drawAttackRange(Painter painter) {
		if (selectedUnit != null) {
			int startX = selectedUnit.getCellX() - selectedUnit.sightRange < 0
					? 0
					: selectedUnit.getCellX() - selectedUnit.sightRange;
			int startY = selectedUnit.getCellY() - selectedUnit.sightRange < 0
					? 0
					: selectedUnit.getCellY() - selectedUnit.sightRange;
			int endX = selectedUnit.getCellX() + selectedUnit.sightRange;
			int endY = selectedUnit.getCellY() + selectedUnit.sightRange;
			for (int y = startY; y <= endY && y < BattleState.mapRows; y++) {
				for (int x = startX; x <= endX && x < BattleState.mapColumns; x++) {
					if (viewRange[y][x]) {
						painter.setClip(x * cellSize, y * cellSize, cellSize, cellSize);
						drawImage(rangeImages[3], x * cellSize, y * cellSize, painter.TOP | painter.LEFT);
					}
				}
			}

			return;
		} else {
			if (BattleState.debugEnabled) {
				System.out.println("unit is null");
			}
			return;
		}
	}

	/**
	 * Drops all images, grids and lists and the game reference; no other method works afterwards,
	 * so this must be the last call.
	 */
	public final void releaseResources() {
		game = null;
		canvas = null;
		int i;
		for (i = 0; i < 2; i++) {
			cursorImages[i] = null;
		}
		cursorImages = null;
		for (i = 0; i < rangeImages.length; i++) {
			rangeImages[i] = null;
		}
		rangeImages = null;
		for (i = 0; i < cursorOptionImages.length; i++) {
			for (int j = 0; j < cursorOptionImages[0].length; j++) {
				cursorOptionImages[i][j] = null;
			}
		}
		cursorOptionImages = null;
		selectCursorImage = null;
		for (i = 0; i < 4; i++) {
			pathCornerImages[i] = null;
		}
		pathCornerImages = null;
		for (i = 0; i < 4; i++) {
			pathCursorImages[i] = null;
		}
		pathCursorImages = null;
		pathXImage = null;
		pathYImage = null;
		menuFrameImage = null;
		for (i = 0; i < menuIconImages.length; i++) {
			for (int j = 0; j < 2; j++) {
				if (i == 2 || i == 4 || i == 6 || i == 9) {
					for (int k = 0; k < 2; k++) {
						menuIconImages[i][j][k] = null;
					}

				} else {
					menuIconImages[i][j][0] = null;
				}
			}
		}
		menuIconImages = null;
		attackCursorImage = null;
		forbidCursorImage = null;
		ammoIcon = null;
		attackIcon = null;
		stateBgImage = null;
		defenceIcon = null;
		gasIcon = null;
		totalGasIcon = null;
		jiangShengIcon = null;
		zhengFuIcon = null;
		hpIcon = null;
		smallGasIcon = null;
		for (i = 0; i < 2; i++) {
			healCursorImages[i] = null;
		}
		healCursorImages = null;
		for (i = 0; i < attackTipImages.length; i++) {
			attackTipImages[i] = null;
		}
		attackTipImages = null;
		attackPlusImage = null;
		attackTipFont = null;
		if (actionOptions != null) {
			actionOptions.removeAllElements();
			actionOptions = null;
		}
		if (pathNodes != null) {
			pathNodes.removeAllElements();
			pathNodes = null;
		}
		reachable = null;
		viewRange = null;
		healRange = null;
		moveCost = null;
	}

	/**
	 * Runs once per frame. Outside the menu it advances the cursor animation; in state 12 it moves
	 * menuOffsetX toward 0 or -64 by slideSpeed.
	 */
	public final void tick() {
		if (screenState != 12) {
			if (frameTick >= frameMax) {
				frameTick = 0;
				// Pre-increment then modulo keeps animFrame alternating 0, 1, 0.
				animFrame = ++animFrame % 2;
			} else {
				frameTick++;
			}
		}else if (menuOpen) {
			// Sliding in: each step sets slideSpeed to half the distance left, and once that falls
			// to 4 the menu snaps to 0.
			if (menuOffsetX < 0 && slideSpeed > 4) {
				menuOffsetX += slideSpeed;
				slideSpeed = -menuOffsetX / 2;
			} else {
				menuOffsetX = 0;
			}
		} else {
			// Sliding out mirrors this toward -64, and the next mode is picked once the menu is
			// there.
			if (menuOffsetX > -64 && slideSpeed > 4) {
				menuOffsetX -= slideSpeed;
				slideSpeed = (menuOffsetX + 64) / 2;
			} else {
				menuOffsetX = -64;
				// After closing, the choice mirrors the constructor: while not paused, myTurn
				// resets, and otherwise it waits for confirm only with waitOnTurnEnd. While paused,
				// waitOnTurnEnd waits for confirm, and without it the cursor goes free.
				if (!BattleState.paused) {
					if (BattleState.myTurn) {
						reset();
					} else {
						if (game.waitOnTurnEnd) {
							setModeOpenMenu();
						} else {
							reset();
						}
					}
				} else {
					if (game.waitOnTurnEnd) {
						setModeOpenMenu();
					} else {
						setModeIdle();
					}
				}
			}
		}
	}

	/**
	 * Sizes and places the popup beside the cursor cell, then highlights the first row; an empty
	 * list changes nothing. Three options with actionKind 0 give 23 + 20 = 43 px wide and 2 * 15 +
	 * 21 = 51 px high.
	 */
	private void updateActionPopup() {
		if (actionOptions.size() > 0) {
			popupWidth = popupBaseWidths[actionKind] + 10 + 10;
			popupWidthLimit = popupWidth;
			popupHeight = (actionOptions.size() - 1) * 15 + 11 + 5 + 5;
			popupHeightLimit = popupHeight;
			// Goes to the right of the cell when that much width is left on screen after the view
			// offset, otherwise ends at the cell's left edge; the vertical choice below works the
			// same way.
			popupX = game.screenW - (cursorX + 1) * cellSize - game.viewX >= popupWidthLimit
					? (cursorX + 1) * cellSize
					: cursorX * cellSize - popupWidthLimit;
			popupY = game.screenH - (cursorY + 1) * cellSize - game.viewY >= popupHeightLimit
					? (cursorY + 1) * cellSize
					: cursorY * cellSize - popupHeightLimit;
			actionSelected = 0;
		}
	}

	public final void setModeIdle() {
		screenState = 10;
	}

	/**
	 * State 14 waits in handleConfirmKey for a key that opens the main menu.
	 */
	public final void setModeOpenMenu() {
		screenState = 14;
	}

	/**
	 * State 13 has no key handler or drawing here.
	 */
	public final void setModeWait() {
		screenState = 13;
	}

	/**
	 * Inverse of updateSelection's mapping, with integer division: pixel 60 with cellSize 25 gives
	 * cell 2.
	 */
	public static void syncCursorFromPixel() {
		cursorX = cursorPixelX / cellSize;
		cursorY = cursorPixelY / cellSize;
	}

	/**
	 * Refreshes the cursor pixels and hoveredUnit after any cursor move. An empty cell or a hidden
	 * unit gives null. An id with no unit entry only records hoverKey, so hoveredUnit keeps its
	 * previous value.
	 */
	public final void updateSelection() {
		cursorPixelX = cursorX * cellSize;
		cursorPixelY = cursorY * cellSize;
		if (null == BattleState.boardUnitIds[cursorY][cursorX]) {
			hoveredUnit = null;
			return;
		} else if (!BattleState.unitsByName
				.containsKey(BattleState.boardUnitIds[cursorY][cursorX])) {
			hoverKey = BattleState.boardUnitIds[cursorY][cursorX];
			return;
		}
		hoveredUnit = (Unit) BattleState.unitsByName.get(BattleState.boardUnitIds[cursorY][cursorX]);
		if (!hoveredUnit.visible) {
			hoveredUnit = null;
			return;
		} else {
			return;
		}
	}

	/**
	 * Keeps pathNodes in step with the cursor in move mode, then refreshes cursorBlocked.
	 */
	private void followPath() {
		int sizex = pathNodes.size();
		boolean isInPath = false;
		// Stepping back onto a cell already in the path trims everything after it and restores
		// that node's movement left.
		for (int i = 0; i < sizex; i++) {
			PathStep step = (PathStep) pathNodes.elementAt(i);
			if (step.cellX == cursorX && step.cellY == cursorY) {
				isInPath = true;
				if (BattleState.debugEnabled) {
					System.out.println("路径重置");
				}
				do {
					if (pathNodes.isEmpty()) {
						break;
					}
					if (pathNodes.lastElement() != step) {
						pathNodes.removeElement(pathNodes.lastElement());
					} else {
						break;
					}
				} while (true);
				remainingMove = step.moveLeft;
				break;
			}
		}

		if (!isInPath) {
			// A new cell is appended while movement stays above 0 after paying its cost; otherwise
			// the whole path is rebuilt as a shortest route from moveCost.
			int cost = terrainMoveCost(selectedUnit.unitType, cursorX, cursorY);
			if (remainingMove - cost <= 0) {
				if (BattleState.debugEnabled) {
					System.out.println("自动寻路");
				}
				// propagateMoveCost lists nodes from cursor to unit, so the loop below reverses
				// them to keep the unit's cell first. Example: with movePoints 3 and cost 1, the
				// path (2,2),(3,2),(3,3) has 1 left; stepping to (2,3) would leave 0, so it
				// becomes (2,2),(2,3) with 2 left.
				pathNodes.removeAllElements();
				propagateMoveCost(cursorX, cursorY);
				remainingMove = moveCost[cursorY][cursorX];

				Vector tmp = new Vector();
				while (!pathNodes.isEmpty()) {
					tmp.addElement(pathNodes.lastElement());
					pathNodes.removeElement(pathNodes.lastElement());
				}
				pathNodes = tmp;
			} else {
				remainingMove -= cost;
				addPathNode(remainingMove, cursorX, cursorY);
			}
		}

		updateAttackTarget();
	}

	/**
	 * Confirm wait (screenState 14): only fire, confirm or NUM5 count, and they open the main
	 * menu.
	 */
	private void handleConfirmKey(int key) {
		if (key == Key.Codes.fire || key == Key.Codes.confirm || key == Key.Codes.NUM5) {
			openMainMenu();
		}
	}
}

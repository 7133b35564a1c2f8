package jalrator;

/**
 * One cell of a move path: the movement left after entering it, and the cell. BattleScreen also
 * keeps its smoke puffs in it, with moveLeft as the puff's age in frames.
 */
final class PathStep {

  public int moveLeft;
  public int cellX;
  public int cellY;

  public PathStep(int moveLeft, int cellX, int cellY) {
    this.moveLeft = moveLeft;
    this.cellX = cellX;
    this.cellY = cellY;
  }
}

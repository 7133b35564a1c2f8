package jalrator;

public final class GameRecord {
  public long timeA;
  public long timeB;
  public long timeC;
  public int levelD;
  public int levelE;
  public int levelF;
  public String title;
  public int count;
  public String note;
  public int kind;

  /**
   * The parameter order differs from the field order. Positional callers must follow this
   * signature, not the field list. levelE, for example, is the eighth argument.
   */
  public GameRecord(
                    String title,
                    long timeC,
                    long timeB,
                    int kind,
                    int levelF,
                    int levelD,
                    long timeA,
                    int levelE,
                    String note,
                    int count
      ) {
    this.title = title;
    this.timeC = timeC;
    this.kind = kind;
    this.levelF = levelF;
    this.levelD = levelD;
    this.timeA = timeA;
    this.levelE = levelE;
    this.note = note;
    this.timeB = timeB;
    this.count = count;
  }

  /**
   * The id goes into timeB. Every field not set here keeps its default of zero or null.
   */
  public GameRecord(
      String caption,
      String note,
      long id
      ) {
    this.title = caption;
    this.note = note;
    this.timeB = id;
  }

}

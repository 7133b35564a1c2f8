package jalrator;

public final class GameRecord {
  public long coins;
  public long ammoOnField;
  public long storedAmmo;
  public int experience;
  public int level;
  public int losses;
  public String title;
  public int gender;
  public String formation;
  public int wins;

  /**
   * The parameter order differs from the field order. Positional callers must follow this
   * signature, not the field list. level, for example, is the eighth argument.
   */
  public GameRecord(
                    String title,
                    long storedAmmo,
                    long ammoOnField,
                    int wins,
                    int losses,
                    int experience,
                    long coins,
                    int level,
                    String formation,
                    int gender
      ) {
    this.title = title;
    this.storedAmmo = storedAmmo;
    this.wins = wins;
    this.losses = losses;
    this.experience = experience;
    this.coins = coins;
    this.level = level;
    this.formation = formation;
    this.ammoOnField = ammoOnField;
    this.gender = gender;
  }

  /**
   * The ammo goes into ammoOnField. Every field not set here keeps its default of zero or null.
   */
  public GameRecord(
      String caption,
      String formation,
      long ammoOnField
      ) {
    this.title = caption;
    this.formation = formation;
    this.ammoOnField = ammoOnField;
  }

}

/**
 * One club of the club table; roughPenalty starts at 0 and clubName starts empty.
 */
public final class ScoreRecord {
   public int power;
   public int yardage;
   public int strokes;
   public int loft;
   public int roughPenalty = 0;
   public String clubName = "";
}

/**
 * Per-hole result holder; penalties start at 0 and note starts empty.
 */
public final class ScoreRecord {
   public int holeIndex;
   public int yardage;
   public int strokes;
   public int putts;
   public int penalties = 0;
   public String note = "";
}

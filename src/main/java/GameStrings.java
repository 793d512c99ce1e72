/**
 * Holds fixed text tables shared by the game: eight bitmap font file names, three help text file
 * names, four mode names, and a message pair for an out-of-bounds shot and for each hole result
 * from three under par to three over. Each message pair is a headline followed by a second line.
 * The message and mode arrays are filled in the static initializer, so they are set before any
 * code can read them.
 */
public final class GameStrings {
   public static final String[] fontFiles = new String[]{"menu-font1-sh-11.bmf", "menu-font1-fg-11.bmf", "menu-font2-fg-11.bmf", "menu-font3-fg-11.bmf", "score-font1-fg-10.bmf", "score-font2-fg-10.bmf", "score-font3-fg-10.bmf", "score-font4-fg-10.bmf"};
   public static final String[] helpFiles = new String[]{"about.txt", "controls.txt", "rules.txt"};
   public static final String[] badShotMessages;
   public static final String[] albatrossMessages;
   public static final String[] eagleMessages;
   public static final String[] birdieMessages;
   public static final String[] parMessages;
   public static final String[] bogeyMessages;
   public static final String[] doubleBogeyMessages;
   public static final String[] tripleBogeyMessages;
   public static final String[] modeNames;

   static {
      badShotMessages = new String[]{"Out of Bounds.", " Don't hit too hard."};
      albatrossMessages = new String[]{"Incredible Albatross!", "Three under Par."};
      eagleMessages = new String[]{"Great Eagle!", "Two under Par."};
      birdieMessages = new String[]{"Good Birdie!", "Keep it up."};
      parMessages = new String[]{"Nice Par!", "Congratulations."};
      bogeyMessages = new String[]{"Bogey.", "One above Par."};
      doubleBogeyMessages = new String[]{"Double Bogey.", "Need to step up. "};
      tripleBogeyMessages = new String[]{"Triple Bogey.", "Got to get a Par or better."};
      modeNames = new String[]{"Hole", "Challenge", "Regular", "Par"};
   }
}

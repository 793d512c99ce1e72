/**
 * A point on the course map with its marker type (2 ball, 3 hole, 5 tree, 6 bush) and drawing variant.
 */
public final class Padding {
    public int x;
    public int y;
    public int variant;
    public int type;
}

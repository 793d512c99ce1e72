/**
 * Four independent edge insets. Nothing here limits or relates their values.
 */
public final class Padding {
    public int left;
    public int top;
    public int right;
    public int bottom;
}

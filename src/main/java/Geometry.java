import java.util.Vector;

/** Placeholder until issue #3: only the members that compile. */
public final class Geometry {
    public static void startPath(int x0, int y0, int x1, int y1) { throw new UnsupportedOperationException(); }
    public static int[] nextStep(int steps) { throw new UnsupportedOperationException(); }
    public static int[][] pickPoints(Vector points, int count, int spacing) { throw new UnsupportedOperationException(); }
}

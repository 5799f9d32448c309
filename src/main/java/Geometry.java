import java.util.Random;
import java.util.Vector;

/**
 * The straight path along which the boards pan, and points picked apart for the decorations.
 */
public final class Geometry {

    private static int startX;

    private static int startY;

    private static int endX;

    private static int endY;

    private static int travelled;

    private static Random random = new Random();

    /** Starts a path from (x0, y0) to (x1, y1). */
    public static void startPath(int x0, int y0, int x1, int y1) {
        startX = x0;
        startY = y0;
        endX = x1;
        endY = y1;
        travelled = 0;
    }

    /** Moves step pixels further along the path, stopping at its end, and returns the point. */
    public static int[] nextStep(int step) {
        // The length is the longer axis, so each pixel of step moves one pixel along that axis.
        // For example, from (0, 0) to (100, 50), a step of 10 gives (10, 5).
        int length = Math.max(Math.abs(endX - startX), Math.abs(endY - startY));
        // travelled stops at the end, so further calls keep returning the end point.
        travelled = Math.min(travelled + step, length);
        // A path with the same start and end would divide by zero below.
        if (length == 0) {
            return new int[] {endX, endY};
        }
        return new int[] {startX + (endX - startX) * travelled / length, startY + (endY - startY) * travelled / length};
    }

    /**
     * Picks count of the points (int[] {x, y}) at random, no two of them within spacing of each
     * other on both axes. Fewer come back when the points run out.
     */
    public static int[][] pickPoints(Vector points, int count, int spacing) {
        // Removals act on this copy, so the caller's Vector keeps all its points. The point arrays
        // themselves are shared.
        Vector left = new Vector();
        for (int i = 0; i < points.size(); i++) {
            left.addElement(points.elementAt(i));
        }
        Vector picked = new Vector();
        while (picked.size() < count && left.size() > 0) {
            int[] p = (int[]) left.elementAt(Math.abs(random.nextInt()) % left.size());
            picked.addElement(p);
            for (int i = left.size() - 1; i >= 0; i--) {
                int[] q = (int[]) left.elementAt(i);
                // The picked point is within spacing of itself, so it is removed too and can't be
                // picked twice. A point is dropped only when it is close on both axes, inside a
                // square of side 2 * spacing.
                if (Math.abs(q[0] - p[0]) <= spacing && Math.abs(q[1] - p[1]) <= spacing) {
                    left.removeElementAt(i);
                }
            }
        }
        int[][] result = new int[picked.size()][];
        picked.copyInto(result);
        return result;
    }
}

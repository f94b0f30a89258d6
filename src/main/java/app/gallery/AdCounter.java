package app.gallery;

import java.util.Random;

public class AdCounter
{
    public static int likeCount = 0;
    public static int saveCount = 0;
    public static int threshold = 0;
    public static int sessionCount = 0;
    public static Random random = new Random();

    // Picks a new random threshold between 3 and 6 and restarts the counter
    public static void resetCounts()
    {
        threshold = random.nextInt(4) + 3;
        sessionCount = 0;
    }

    /**
     * True once any counter reaches its limit. Before the first resetCounts() threshold is 0, so
     * this is already true.
     */
    public static boolean isEnabled()
    {
        return
                sessionCount >= threshold ||
                likeCount >= 3 ||
                saveCount >= 3;
    }
}

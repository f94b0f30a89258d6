package app.gallery;

import java.util.Random;

public class AdCounter
{
    public static int dismissCount = 0;
    public static int skipCount = 0;
    public static int threshold = 0;
    public static int resetThreshold = 0;
    public static Random random = new Random();

    // Picks a new random threshold between 3 and 6 and restarts the counter
    public static void reset()
    {
        threshold = random.nextInt(4) + 3;
        resetThreshold = 0;
    }

    /**
     * True once any counter reaches its limit. Before the first reset() threshold is 0, so this is
     * already true.
     */
    public static boolean isLimitReached()
    {
        return
                resetThreshold >= threshold ||
                dismissCount >= 3 ||
                skipCount >= 3;
    }
}

package app.gallery;

/**
 * The last list bodies loaded by the Recent, Popular and Random tabs, kept for the life of the
 * process; "" means none yet.
 */
public class ResponseCache {
    public static String response = "";
    public static String popularResponse = "";
    public static String randomResponse = "";
}

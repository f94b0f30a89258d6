package app.gallery;

/**
 * The last list bodies loaded by the Editor's Choice and Favorites tabs, kept for the life of the
 * process; "" means none yet.
 */
public class Preferences
{
    public static String editorsChoiceJson = "";
    public static String favoritesJson = "";
}

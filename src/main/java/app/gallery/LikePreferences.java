/*
 * Keeps a user's like state in one private SharedPreferences file: a comma-joined string of liked
 * ids, a tap counter used for rating prompts, a rating status, and two view counters. Most getters
 * re-read the stored value into a matching field before returning it, so the fields only hold the
 * last value read. Each setter writes through with commit. Adding or removing an id also clears
 * the favourites cache held in Preferences.favoritesJson.
 */
package app.gallery;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.regex.Pattern;

public class LikePreferences {
    public Context context;
    public String prefsName = "Ten_K_Moon";
    public SharedPreferences prefs;
    public String likedIds;
    public int notRatedCount = 0;
    public int likes = 0;
    public int bigWallViews = 0;
    public String ratingValue = "";

    public LikePreferences(Context context) {
        this.context = context;
        // Every instance built with a Context of this app opens the same named file, so separate
        // adapters each holding their own instance still see one another's writes.
        prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        likedIds = "";
    }

    public String getLikedIds() {
        if (prefs.contains("Liked_IDs")) {
            // With no key stored, the field keeps its earlier value, which is "" on a fresh
            // instance.
            likedIds = prefs.getString("Liked_IDs", "");
        }
        return likedIds;
    }

    public void setLikes(int likes) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Likes", likes);
        // commit writes synchronously; its boolean result is ignored here.
        editor.commit();
    }

    public boolean isLiked(String pId) {
        if (prefs.contains("Liked_IDs")) {
            likedIds = prefs.getString("Liked_IDs", "");
            // Compares whole ids, so "12" does not match inside "112".
            if (Arrays.asList(likedIds.split(",")).contains(pId)) {
                return true;
            }
        }
        return false;
    }

    public int getLikes() {
        if (prefs.contains("Likes")) {
            likes = prefs.getInt("Likes", 0);
        } else {
            likes = 0;
        }
        return likes;
    }

    public void setBigWallViews(int bigWallViews) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Big_Wall_Views", bigWallViews);
        editor.commit();
    }

    public void removeLikedId(String pId) {
        if (prefs.contains("Liked_IDs")) {
            likedIds = prefs.getString("Liked_IDs", "");
        }
        if (likedIds != null) {
            if (likedIds.contains(pId)) {
                // Removes the whole id and the comma before it, never a part of another id.
                likedIds = likedIds.replaceAll("(^|,)" + Pattern.quote(pId) + "(?=,|$)", "");
                // Collapses any run of commas left by the removal into a single comma.
                likedIds = likedIds.replaceAll(",{2,}", ",");
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Liked_IDs", likedIds);
        editor.commit();
        // The cached favourites body was fetched for the old ids, so that tab fetches anew.
        Preferences.favoritesJson = "";
    }

    public int getBigWallViews() {
        if (prefs.contains("Big_Wall_Views")) {
            bigWallViews = prefs.getInt("Big_Wall_Views", 0);
        } else {
            bigWallViews = 0;
        }
        return bigWallViews;
    }

    public void addLikedId(String pId) {
        if (prefs.contains("Liked_IDs")) {
            likedIds = prefs.getString("Liked_IDs", "");
        }
        if (isLiked(pId) == false) {
            // Only an empty list skips the separator, so the first id is stored as "12" and the
            // next as "12,34".
            if (!likedIds.equals("")) {
                likedIds = likedIds + "," + pId;
            } else {
                likedIds = pId;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("Liked_IDs", likedIds);
            editor.commit();
            Preferences.favoritesJson = "";
        }
    }

    public String getRatingStatus() {
        if (prefs.contains("Rating_Status")) {
            ratingValue = prefs.getString("Rating_Status", "No");
        } else {
            // On first use, "No" is both stored and put in ratingValue, so this call returns "No".
            setRatingStatus("No");
        }
        return ratingValue;
    }

    public void setRatingStatus(String pStatus) {
        ratingValue = pStatus;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Rating_Status", ratingValue);
        editor.commit();
    }

    public void incrementLikes() {
        // Read, then write: a stored 1 becomes 2, and with no key stored the count starts from 0
        // and becomes 1.
        setLikes(getLikes() + 1);
    }

    public int getWallViews() {
        // Unlike the other getters, this reads straight from the file and updates no field.
        return prefs.getInt("Wall_Views", 0);
    }

    public void setWallViews(int wallViews) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Wall_Views", wallViews);
        editor.commit();
    }
}

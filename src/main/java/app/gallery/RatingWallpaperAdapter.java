/*
 * Drives a wallpaper grid whose rows carry a like icon, and whose like taps lead to a store-rating
 * prompt. On each bind, getView picks a thumbnail URL by the row's host code, hands it to Glide,
 * and sets the icon from the stored liked ids. The icon's click handler toggles the row's key in
 * LikePreferences and posts only new likes through LikeSyncHelper. It then counts the tap toward
 * the rating dialog until the status is "Rated". All lists are read in parallel by position.
 */
package app.gallery;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selratra.moonwallpapers.R;

import java.util.ArrayList;

public class RatingWallpaperAdapter extends BaseAdapter {
    public ArrayList<String> folders;
    public ArrayList<String> hosts;
    /**
     * Keys that are saved in and compared against the liked-ids string; ids holds the values used
     * for thumbnail URLs and returned by getItem.
     */
    public ArrayList<String> likeKeys;
    public ArrayList<String> ids;
    public Context context;
    /**
     * Shared by every row of this adapter; each click loads it from storage and resets it to false
     * before returning.
     */
    public Boolean liked = false;
    public String imageUrl;
    public LikePreferences prefs;
    public LikeSyncHelper uploader;

    public RatingWallpaperAdapter(Context pActivity, ArrayList pFolders, ArrayList pHosts, ArrayList<String> pIds, ArrayList<String> pDimensions, ArrayList<String> pLikeKeys) {
        // The caller's lists are referenced, not copied, so later edits to them reach the next
        // bind.
        folders = pFolders;
        ids = pIds;
        likeKeys = pLikeKeys;
        hosts = pHosts;
        context = pActivity;
        prefs = new LikePreferences(context);
        uploader = new LikeSyncHelper();
    }

    public void showRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rate This App");
        builder.setMessage("If you enjoy the app, please take a moment to rate us.");
        builder.setNegativeButton("Next Time", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // "Next Time" zeroes the counter, so the user must tap three more times before
                // being asked again.
                prefs.setLikes(0);
            }
        });
        builder.setPositiveButton("Sure", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Marked as rated before the store is launched, so no more prompts appear even if
                // the store page is closed at once.
                prefs.setRatingStatus("Rated");
                // The retry after ActivityNotFoundException goes through a chooser, which tells the
                // user when no app can open the link instead of throwing again.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.selratra.moonwallpapers")));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.selratra.moonwallpapers")), null));
                }
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public int getCount() {
        return ids.size();
    }

    @Override
    public Object getItem(int position) {
        return ids.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.row_grid_ext, parent, false);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.item_image);
        imageView.setAdjustViewBounds(true);
        imageView.setPadding(0, 0, 0, 0);
        ImageView likeIcon = (ImageView) convertView.findViewById(R.id.like_icons);
        likeIcon.setAdjustViewBounds(true);
        // A new listener is attached on each bind, so a recycled row never acts on the position it
        // showed before.
        likeIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (prefs.isLiked(likeKeys.get(position))) {
                    liked = true;
                }
                // Because the flag starts each click as false, only storage decides the direction:
                // a new key is saved and sent to the server, and an existing key is dropped
                // locally only.
                if (liked == false) {
                    prefs.addLikedId(likeKeys.get(position));
                    uploader.sendLike(likeKeys.get(position), context);
                    // liked icon
                    likeIcon.setImageResource(R.drawable.ic_liked);
                } else {
                    prefs.removeLikedId(likeKeys.get(position));
                    // not-liked icon
                    likeIcon.setImageResource(R.drawable.like_4);
                    liked = false;
                }
                // Each tap in either direction is counted. A stored 0 becomes 1, then 2; at 2 the
                // next tap opens the dialog instead of incrementing.
                if (!prefs.getRatingStatus().equals("Rated")) {
                    if (prefs.getLikes() >= 2) {
                        showRatingDialog();
                    } else {
                        prefs.incrementLikes();
                    }
                }
            }
        });

        // Must run on every bind since rows are recycled; reads the stored ids, not a snapshot.
        if (prefs.isLiked(likeKeys.get(position))) {
            likeIcon.setImageResource(R.drawable.ic_liked);
        } else {
            likeIcon.setImageResource(R.drawable.like_4);
        }
        if (hosts.get(position).equals("DO")) {
            String thisCategory = folders.get(position);
            // Folder names use underscores where the category has spaces.
            thisCategory = thisCategory.replace(" ", "_");
            // Example: folder "Half Moon" with id "12" gives
            // .../Half_Moon/Thumbs/Half_Moon_Thumb_12.jpg.
            imageUrl = "https://thumbs.example/10K_Moon_Wall/" + thisCategory + "/Thumbs/" + thisCategory + "_Thumb_" + ids.get(position) + ".jpg";
        } else if (hosts.get(position).equals("IG")) {
            imageUrl = "https://i.imgur.com/" + ids.get(position) + ".jpg";
        } else if (hosts.get(position).equals("FL")) {
            imageUrl = "https://live.staticflickr.com/65535/" + ids.get(position) + "_o_d.jpg";
        }
        // A new Glide load on a recycled ImageView supersedes the earlier one, and the animated
        // placeholder fills the cell meanwhile.
        Glide.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.progress_animation)
                .into(imageView);

        return convertView;
    }

}

/*
 * Binds wallpaper rows to grid cells, each showing a thumbnail loaded with Glide and a like icon
 * that toggles the row's key in LikePreferences. It reads the owner's lists directly, and the
 * thumbnail list sets the item count. A new like is also sent through LikeSyncHelper. While the
 * stored rating status is not "Rated", each tap on a like icon either raises a counter or, once
 * the count reaches 2, offers showRateDialog.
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

public class RandomGridAdapter extends BaseAdapter {
    /**
     * names feeds the folder part of DO thumbnail URLs, sources chooses the URL pattern, ids holds
     * the thumbnail keys, and likeKeys holds the key stored for likes.
     */
    public ArrayList<String> names, sources, ids, likeKeys;
    public Context context;
    public String imageUrl;
    public LikePreferences prefs;
    public LikeSyncHelper uploader;
    /**
     * One flag for the whole adapter; each click sets it from the stored like state of that cell
     * and clears it again after an unlike.
     */
    public Boolean liked = false;


    /**
     * The lists are stored as given, not copied, so later changes by the owning fragment are seen
     * here. The dimensions argument is not kept.
     */
    public RandomGridAdapter(Context context, ArrayList<String> names, ArrayList<String> sources, ArrayList<String> thumbs, ArrayList<String> dimensions, ArrayList<String> likeKeys) {
        this.names = names;
        this.ids = thumbs;
        this.likeKeys = likeKeys;
        this.sources = sources;
        this.context = context;
        this.prefs =  new LikePreferences(this.context);
        this.uploader = new LikeSyncHelper();
    }
    public void showRateDialog() {

        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Rate This App");
        dialog.setMessage("If you enjoy the app, please take a moment to rate us.");
        dialog.setNegativeButton("Next Time", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                // Declining resets the tap counter, so three more taps on like icons pass before
                // the dialog shows again.
                prefs.setLikes(0);
            }
        });
        dialog.setPositiveButton("Sure", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // Set before the store is opened, so no further taps trigger the dialog.
                prefs.setRatingStatus("Rated");
                String packagename = "com.selratra.moonwallpapers";
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+ packagename)));
                } catch (ActivityNotFoundException anfe) {
                    // A chooser always opens; with no app for the link it tells the user so.
                    context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+ packagename)), null));
                }
                dialogInterface.dismiss();
            }
        });
        dialog.create().show();
    }

    @Override
    public int getCount() { return ids.size(); }

    @Override
    public Object getItem(int position) { return ids.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused, so the click listener and icon below are set again on every
        // call for the current position.
        if (null == convertView) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_grid_ext, parent, false);
        }
        ImageView imageView = convertView.findViewById(R.id.item_image);
        imageView.setAdjustViewBounds(true);
        imageView.setPadding(0, 0, 0, 0);

        final ImageView likeIcon = convertView.findViewById(R.id.like_icons);
        likeIcon.setAdjustViewBounds(true);
        likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whole ids are compared, so an id inside another liked id does not count.
                if(prefs.isLiked(likeKeys.get(position))) liked = true;
                // Toggle: an unliked key is stored, sent and drawn as liked; a liked key is
                // removed and drawn as unliked.
                if(!liked) {
                    prefs.addLikedId(likeKeys.get(position));
                    uploader.sendLike(likeKeys.get(position), context);
                    likeIcon.setImageResource(R.drawable.ic_liked);
                } else {
                    prefs.removeLikedId(likeKeys.get(position));
                    likeIcon.setImageResource(R.drawable.ic_no_like);
                    liked = false;
                }
                // With counts read from getLikes: taps at 0 and 1 raise it to 1 and 2; the third
                // tap finds 2 and shows the dialog without raising it, and later taps show it
                // again until Sure or Next Time is chosen.
                if(!prefs.getRatingStatus().equals("Rated")) {
                    if(prefs.getLikes() >= 2) {
                        showRateDialog();
                    } else {
                        prefs.incrementLikes();
                    }
                }
            }
        });

        // The icon is set from stored preferences on each bind, so a recycled cell does not keep
        // the previous row's state.
        if(prefs.isLiked(likeKeys.get(position))) {
            likeIcon.setImageResource(R.drawable.ic_liked);
        } else {
            likeIcon.setImageResource(R.drawable.ic_no_like);
        }

        // e.g. name "Full Moon" with id "12" gives .../Full_Moon/Thumbs/Full_Moon_Thumb_12.jpg;
        // spaces become underscores in both places.
        if(sources.get(position).equals("DO")) {
            String theName = names.get(position);
            theName = theName.replace(" ", "_");
            imageUrl = "https://wallpaper-storage.example/10K_Moon_Wall/"
                    + theName + "/Thumbs/" + theName
                    + "_Thumb_" + ids.get(position) + ".jpg";

        } else if(sources.get(position).equals("IG")) {
            imageUrl = "https://i.imgur.com/" + ids.get(position) + ".jpg";
        } else if(sources.get(position).equals("FL")) {
            imageUrl = "https://live.staticflickr.com/65535/" + ids.get(position) + "_o_d.jpg";
        }
        // The placeholder shows while Glide loads into this cell's ImageView.
        Glide.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.progress_animation)
                .into(imageView);
        return convertView;
    }
}

/*
 * Feeds a wallpaper thumbnail grid with a like toggle on each row, without any rating prompt. A
 * tap checks the stored liked ids for the row's key, then either stores and posts a new like or
 * removes the key, and swaps the icon to match. getView also rebuilds the thumbnail URL from the
 * row's host and loads it with Glide. All list fields are parallel and indexed by position.
 */
package app.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selratra.moonwallpapers.R;

import java.util.ArrayList;

public class WallpaperGridAdapter extends BaseAdapter {
    public ArrayList<String> folders;
    public ArrayList<String> hosts;
    public ArrayList<String> likeKeys;
    public ArrayList<String> ids;
    public Context context;
    /**
     * Shared by every row; each click sets it from storage before using it, so an earlier value
     * never decides anything.
     */
    public Boolean liked = false;
    public String imageUrl;
    public LikePreferences prefs;
    public LikeSyncHelper uploader;


    public WallpaperGridAdapter(Context pActivity, ArrayList pFolders, ArrayList pHosts, ArrayList<String> pIds, ArrayList<String> pDimensions, ArrayList<String> pLikeKeys) {
        folders = pFolders;
        ids = pIds;
        likeKeys = pLikeKeys;
        hosts = pHosts;
        context = pActivity;
        // The like store writes through on each change, so the state survives restarts and is
        // shared with the other adapters, which open the same file.
        prefs = new LikePreferences(context);
        uploader = new LikeSyncHelper();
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
        // Set again on each bind, so the final position captured here always matches the row
        // currently shown.
        likeIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Re-read on each click so likes toggled in other rows or screens are seen before
                // deciding the direction.
                // Whole keys are compared, so a key inside a longer stored key does not count.
                if (prefs.isLiked(likeKeys.get(position))) {
                    liked = true;
                } else {
                    liked = false;
                }
                // Liking posts the key through LikeSyncHelper; unliking only updates local
                // storage.
                if (liked == false) {
                    prefs.addLikedId(likeKeys.get(position));
                    uploader.sendLike(likeKeys.get(position), context);
                    // liked icon
                    likeIcon.setImageResource(R.drawable.like_5);
                } else if (liked == true) {
                    prefs.removeLikedId(likeKeys.get(position));
                    // not-liked icon
                    likeIcon.setImageResource(R.drawable.like_4);
                    liked = false;
                }
            }
        });
        // Runs on every bind because convertView is recycled and may still show the previous row's
        // icon; the stored ids include likes made since the adapter was built.
        if (prefs.isLiked(likeKeys.get(position))) {
            likeIcon.setImageResource(R.drawable.like_5);
        } else {
            likeIcon.setImageResource(R.drawable.like_4);
        }

        if (hosts.get(position).equals("DO")) {
            String thisCategory = folders.get(position);
            // Folder names use underscores where the category has spaces.
            thisCategory = thisCategory.replace(" ", "_");
            // Example: folder "New Moon" with id "3" gives
            // .../New_Moon/Thumbs/New_Moon_Thumb_3.jpg.
            imageUrl = "https://thumbs.example/10K_Moon_Wall/" + thisCategory + "/Thumbs/" + thisCategory + "_Thumb_" + ids.get(position) + ".jpg";
        } else if (hosts.get(position).equals("IG")) {
            imageUrl = "https://i.imgur.com/" + ids.get(position) + ".jpg";
        } else if (hosts.get(position).equals("FL")) {
            imageUrl = "https://live.staticflickr.com/65535/" + ids.get(position) + "_o_d.jpg";
        }
        // Glide cancels the recycled view's earlier request when a new one targets it, so a late
        // image from the old row does not appear.
        Glide.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.progress_animation)
                .into(imageView);

        return convertView;
    }

}

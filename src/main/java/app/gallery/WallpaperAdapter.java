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

import com.selratra.moonwallpapers.R;

import java.util.ArrayList;

import com.bumptech.glide.Glide;

// Grid adapter that shows wallpaper thumbnails with a like button
public class WallpaperAdapter extends BaseAdapter
{
    // This is the constructor
   public WallpaperAdapter(Context context, ArrayList<String> names, ArrayList<String> types, ArrayList<String> ids, ArrayList<String> dimensions, ArrayList<String> likeKeys)
   {
      // The lists are kept as given and read by position. names, types and likeKeys must be at
      // least as long as ids, because getCount() uses ids.size().
      this.names = names;
      this.ids = ids;
      this.likeKeys = likeKeys;
      this.types = types;

      // Keeping the context and creating the like stores
      this.context = context;
      favoriteStore = new LikePreferences(this.context);
      likeStore = new LikeSyncHelper();
   }

   // This shows the rate dialog
   public void showRateDialog()
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle("Rate This App");
      builder.setMessage("If you enjoy the app, please take a moment to rate us.");
      // Declining resets the like counter. With the >= 2 check below, the dialog comes back on the
      // third tap after that.
      builder.setNegativeButton("Next Time", new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            dialog.dismiss();

            // The like counter is set to 0
            favoriteStore.setLikes(0);
         }
      });

      builder.setPositiveButton("Sure", new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            // The status is stored before the store page opens, so the prompt stays off even if
            // startActivity throws.
            favoriteStore.setRatingStatus("Rated");
            Intent intent;

            try
            {
               intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                  "https://play.google.com/store/apps/details?id=com.selratra.moonwallpapers"));
               context.startActivity(intent);
            }
            catch(ActivityNotFoundException e)
            {
               intent = new Intent(Intent.ACTION_VIEW,Uri.parse(
                  "https://play.google.com/store/apps/details?id=com.selratra.moonwallpapers"));
               // A chooser always opens; with no app for the link it tells the user so.
               context.startActivity(Intent.createChooser(intent, null));
            }
            dialog.dismiss();
         }
      });

      builder.create().show();
   }

   // Returns the number of thumbnails
   public int getCount()
   {
      return ids.size();
   }

   // Returns the thumbnail id at position i
   public Object getItem(int i)
   {
      return ids.get(i);
   }

   // Returns the position as the item id
   public long getItemId(int i)
   {
      return i;
   }

   public Boolean isLiked = false;
   public String imageUrl;

   // This inflates a grid cell with the thumbnail and the like icon of the wallpaper at the given position
   public View getView(final int position, View convertView, ViewGroup parent)
   {
      // Recycling views
      if(convertView == null)
         convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_grid_ext, parent, false);

      // Setting the ImageView that holds the thumbnails
      final ImageView itemImage = convertView.findViewById(R.id.item_image);
      itemImage.setAdjustViewBounds(true);
      itemImage.setPadding(0,0,0,0);

      final ImageView likeIcon = convertView.findViewById(R.id.like_icons);
      likeIcon.setAdjustViewBounds(true);
      likeIcon.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // The stored ids are read again on every tap, because other cells may have changed
            // them since this icon was drawn.
            if(favoriteStore.isLiked(likeKeys.get(position)))
               isLiked = true;

            // isLiked is one field shared by all cells. Only this branch sets it back to false.
            if(isLiked)
            {
               favoriteStore.removeLikedId(likeKeys.get(position));
               likeIcon.setImageResource(R.drawable.like_4);
               isLiked = false;
            }
            else
            {
               favoriteStore.addLikedId(likeKeys.get(position));
               // Only new likes go through likeStore. Removals change the local store only.
               likeStore.sendLike(likeKeys.get(position), context);
               likeIcon.setImageResource(R.drawable.like_5);
            }

            // Until "Rated" is stored, every tap counts, like or unlike. At counts 0 and 1 the
            // counter goes up, and at 2 or more the dialog shows instead.
            String ratingStatus = favoriteStore.getRatingStatus();

            if(!ratingStatus.equals("Rated"))
            {
               if(favoriteStore.getLikes() >= 2)
               {
                  showRateDialog();
               }
               else
               {
                  favoriteStore.incrementLikes();
               }
            }
         }
      });

      // The icon is set on every bind because convertView may be recycled from another position;
      // the stored ids include likes made since the adapter was built.
      if(favoriteStore.isLiked(likeKeys.get(position))) // Favorited images will have this image
         likeIcon.setImageResource(R.drawable.like_5);
      else
         likeIcon.setImageResource(R.drawable.like_4);

      // A type other than DO, IG or FL leaves imageUrl as the previously bound cell set it.
      if(types.get(position).equals("DO"))
      {
         String name = names.get(position);
         name = name.replace(" ", "_");
         // Example: name "Full" and id "12" give ".../Full/Thumbs/Full_Thumb_12.jpg".
         imageUrl = "https://cdn.example/10K_Moon_Wall/"+name+"/Thumbs/"+name+"_Thumb_"+ids.get(position)+".jpg";
      }
      else if(types.get(position).equals("IG"))
      {
         imageUrl = "https://i.imgur.com/" + ids.get(position) + ".jpg";
      }
      else if(types.get(position).equals("FL"))
      {
         // Example: id "abc" gives ".../65535/abc_o_d.jpg".
         imageUrl = "https://live.staticflickr.com/65535/" + ids.get(position) + "_o_d.jpg";
      }

      Glide.with(context)
         .load(imageUrl)
         .placeholder(R.drawable.progress_animation)
         .centerCrop().into(itemImage);

      return convertView;
   }

   public Context context;

   // The stores for liked ids and for sending likes
   public LikeSyncHelper likeStore;
   public LikePreferences favoriteStore;

   // This is the list of image ids used for likes
   public ArrayList<String> likeKeys;

   // This is the list of thumbnail ids
   public ArrayList<String> ids;

   // This is the list of image categories, used as folder names
   public ArrayList<String> names;

   // This is the list of image hosts (DO, IG or FL)
   public ArrayList<String> types;
}

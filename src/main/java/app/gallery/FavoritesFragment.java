/*
 * Shows the wallpapers the user liked: the liked ids from LikePreferences are put into the feed
 * query, and the JSON array that comes back is parsed into six parallel lists bound to a
 * WallpaperGridAdapter. onViewCreated reuses Preferences.favoritesJson when it is not empty and
 * otherwise calls loadFavorites. A response that gives rows is saved back there, and feedUrl then
 * drops its query until retry or the next view creation rebuilds it. The failure text holds one of
 * two messages: one for an empty or unusable result, one for a network error.
 */
package app.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.selratra.moonwallpapers.ImageViewerPortII;
import com.selratra.moonwallpapers.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesFragment extends Fragment
{
      public AdView adView;
      public FrameLayout adContainer;

      @Override
      public void onViewCreated(View view, Bundle savedInstanceState)
      {
          // The store must exist before the feed address is built, because the query is made from
          // its liked ids.
          favoriteStore = new LikePreferences(getActivity().getBaseContext());
          // The liked ids are read afresh on each view creation and appended as the fav_ids query
          // value.
          feedUrl = "http://api.example/10K_Moon_Wall/10k_moon_read_my_favourites.php?fav_ids=" + favoriteStore.getLikedIds();

          thumbs = new ArrayList<String>();
          dimensions = new ArrayList<String>();
          links = new ArrayList<String>();
          ids = new ArrayList<String>();
          categories = new ArrayList<String>();
          hosts = new ArrayList<String>();

          // The progress bar stays visible until the saved JSON, a response or an error has been
          // handled.
          progressBar = view.findViewById(R.id.download_progress);
          progressBar.setVisibility(View.VISIBLE);

          adContainer = (FrameLayout) view.findViewById(R.id.ad_container);
          // The banner needs its unit id and size set before attachAd calls loadAd.
          adView = new AdView(getActivity());
          adView.setAdUnitId(getString(R.string.banner_ad_id));
          adContainer.addView(adView);

          Display display = getActivity().getWindowManager().getDefaultDisplay();
          DisplayMetrics outMetrics = new DisplayMetrics();
          display.getMetrics(outMetrics);

          float density = outMetrics.density;
          float widthPixels = outMetrics.widthPixels;
          // Width in density-independent pixels, for example 1440 px at density 3.5 gives 411.43,
          // truncated to 411.
          int adWidth = (int) (widthPixels / density);
          AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity().getBaseContext(), adWidth);
          adView.setAdSize(adSize);

          failedText = (TextView) view.findViewById(R.id.failed_text);
          failedText.setVisibility(View.INVISIBLE);
          retryButton = (Button) view.findViewById(R.id.retry_button);
          retryButton.setVisibility(View.INVISIBLE);
          // Retry has to rebuild the query, since a successful load leaves feedUrl without fav_ids
          // and the liked ids may have changed since.
          retryButton.setOnClickListener(new View.OnClickListener()
          {
              @Override
              public void onClick(View v)
              {
                  feedUrl = "http://api.example/10K_Moon_Wall/10k_moon_read_my_favourites.php?fav_ids=" + favoriteStore.getLikedIds();
                  
                  failedText.setVisibility(View.INVISIBLE);
                  retryButton.setVisibility(View.INVISIBLE);
                  progressBar.setVisibility(View.VISIBLE);

                  loadFavorites();
              }
          });

          // Posting through a Handler makes the check and the ad load run on this thread about 100
          // ms after onViewCreated returns.
          new Handler().postDelayed(new Runnable()
          {
              public void run()
              {
                  // The ad is skipped when the delayed run finds getActivity() gone or finishing.
                  if(FavoritesFragment.this.getActivity() != null && !FavoritesFragment.this.getActivity().isFinishing())
                    FavoritesFragment.this.attachAd();
              }
          }, 100);

          gridView = (GridView) view.findViewById(R.id.gridview);
          gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
          {
              // position indexes every list read here, which parseResponse keeps aligned by
              // appending to each list for each row.
              public void onItemClick(android.widget.AdapterView parent, View v, int position, long id)
              {
                  Intent intent = new Intent(FavoritesFragment.this.getActivity().getBaseContext(), ImageViewerPortII.class);
                  intent.putExtra("id", ids.get(position));
                  intent.putExtra("category", categories.get(position));
                  intent.putExtra("url", links.get(position));
                  intent.putExtra("dimensions", dimensions.get(position));
                  intent.putExtra("host", hosts.get(position));

                  startActivity(intent);
              }
          });

          // A stored response is reused; a like or unlike anywhere clears it (LikePreferences).
          if(Preferences.favoritesJson.equals(""))
          {
              // The queue is created only when fetching here; loadFavorites creates it lazily in
              // the other case.
              requestQueue = Volley.newRequestQueue(getActivity().getBaseContext());
              loadFavorites();
          }
          else
          {
              // Parsing appends, so the lists are emptied before the saved response is read.
              clearLists();
              parseResponse(Preferences.favoritesJson);
              progressBar.setVisibility(View.INVISIBLE);

              // The grid is filled only when rows were parsed and the fragment is attached;
              // otherwise the failure views appear with the layout's current text.
              if(thumbs.size() > 0 && dimensions.size() > 0 && links.size() > 0 && getActivity() != null)
              {
                  // Arguments go in the same order as in EditorsChoiceFragment: categories, hosts,
                  // thumbs, dimensions, ids.
                  adapter = new WallpaperGridAdapter(getActivity().getBaseContext(), categories, hosts, thumbs, dimensions, ids);
                  gridView.setAdapter(adapter);
                  adapter.notifyDataSetInvalidated();
              }
              else
              {
                  failedText.setVisibility(View.VISIBLE);
                  retryButton.setVisibility(View.VISIBLE);
                  progressBar.setVisibility(View.INVISIBLE);
              }
          }
      }

      /**
       * Sends a default ad request to the banner set up in onViewCreated.
       */
      public final void attachAd()
      {
          AdRequest adRequest = new AdRequest.Builder().build();
          adView.loadAd(adRequest);
      }

      // It clears all lists
      public void clearLists()
      {
          // Emptying the six lists together keeps their indexes aligned for the next parse.
          links.clear();
          thumbs.clear();
          dimensions.clear();
          ids.clear();
          categories.clear();
          hosts.clear();
      }

      // This parses the json response into the lists
      public void parseResponse(String response)
      {
          try
          {
              // Expects a JSON array of objects with the string keys id, cat, host, link, thumb
              // and dim.
              JSONArray jsonArray = new JSONArray(response);

              for (int i=0; i < jsonArray.length(); i++)
              {
                  // A row that is not an object, or lacks a key, throws JSONException and ends the
                  // loop; entries added before it stay in the lists.
                  JSONObject jsonRootObject = jsonArray.getJSONObject(i);

                  ids.add(jsonRootObject.getString("id"));
                  categories.add(jsonRootObject.getString("cat"));
                  hosts.add(jsonRootObject.getString("host"));
                  links.add(jsonRootObject.getString("link"));
                  thumbs.add(jsonRootObject.getString("thumb"));
                  dimensions.add(jsonRootObject.getString("dim"));
              }
          }
          catch (JSONException e)
          {
              // A parse failure shows the failure views; the caller then checks the row counts and
              // may replace the text.
              failedText.setVisibility(View.VISIBLE);
              retryButton.setVisibility(View.VISIBLE);
              progressBar.setVisibility(View.INVISIBLE);
          }
      }

      // It requests the user's favorite wallpapers from the server
      public final void loadFavorites()
      {
          // Sends a GET to whatever feedUrl holds when called, so callers set the query first;
          // Volley runs both listeners on the main thread.
          Request request = new StringRequest(Request.Method.GET, feedUrl, new Response.Listener<String>()
          {
              @Override
              public void onResponse(final String response)
              {
                  if(response == null)
                  {
                      failedText.setVisibility(View.VISIBLE);
                      retryButton.setVisibility(View.VISIBLE);
                      progressBar.setVisibility(View.INVISIBLE);
                  }

                  // Clearing first makes each load replace the earlier rows.
                  clearLists();
                  parseResponse(response);
                  progressBar.setVisibility(View.INVISIBLE);

                  // Rows parsed and fragment attached: the grid is rebuilt and the response is
                  // saved for reuse.
                  if(thumbs.size() > 0 && dimensions.size() > 0 && links.size() > 0 && getActivity() != null)
                  {
                      // Only a response that gave rows is reused on the next view creation.
                      Preferences.favoritesJson = response;
                      adapter = new WallpaperGridAdapter(getActivity().getBaseContext(), categories, hosts, thumbs, dimensions, ids);
                      gridView.setAdapter(adapter);
                      adapter.notifyDataSetInvalidated();

                      // After a successful load the address loses its query; onViewCreated and the
                      // retry handler both add fav_ids again before loading.
                      feedUrl = "http://api.example/10K_Moon_Wall/10k_moon_read_my_favourites.php";
                  }
                  else
                  {
                      failedText.setVisibility(View.VISIBLE);
                      // Any result without rows shows this text, parse failures included. A later
                      // network error sets the failure text back.
                      failedText.setText("You do not have any favorite photos");
                      retryButton.setVisibility(View.VISIBLE);
                      progressBar.setVisibility(View.INVISIBLE);
                  }
              }
          }, new Response.ErrorListener()
          {
              // The error text is set again here because an earlier empty result may have replaced
              // it with the no-favorites message.
              @Override
              public void onErrorResponse(VolleyError error)
              {
                  failedText.setText("Failed to load wallpapers");
                  failedText.setVisibility(View.VISIBLE);
                  retryButton.setVisibility(View.VISIBLE);
                  progressBar.setVisibility(View.INVISIBLE);
              }
          });

          // The queue is not created yet when the list came from the cached response
          if(requestQueue == null)
              requestQueue = Volley.newRequestQueue(getActivity().getBaseContext());

          // Volley's response cache is skipped so each load asks the server with the current ids.
          request.setShouldCache(false);
          requestQueue.add(request);
      }

      /**
       * Inflates the same layout as EditorsChoiceFragment, which provides every view onViewCreated
       * looks up.
       */
      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
      {
          View view = inflater.inflate(R.layout.fragment_layout, container, false);
          return view;
      }

      // This is the grid view
      public GridView gridView;

      // This is the progress bar
      public ProgressBar progressBar;

      // This is the retry button
      public Button retryButton;

      // This is the text that says loading failed
      public TextView failedText;

      // This is the grid view adapter
      public WallpaperGridAdapter adapter;

      // This is the request queue
      public RequestQueue requestQueue;

      // This is the url of the feed
      public String feedUrl = "http://api.example/10K_Moon_Wall/10k_moon_read_my_favourites.php";

      // This is the list of full-size image links
      public ArrayList<String> links;

      // This is the list of thumbnail links
      public ArrayList<String> thumbs;

      // This is the list of image dimensions
      public ArrayList<String> dimensions;

      // This is the list of image ids
      public ArrayList<String> ids;

      // This is the list of image categories
      public ArrayList<String> categories;

      // This is the list of image hosts
      public ArrayList<String> hosts;

      // This stores the liked wallpaper ids
      public LikePreferences favoriteStore;
}

/*
 * Shows a grid of random wallpapers fetched as a JSON array, with an adaptive banner ad and a
 * retry path on failure. onViewCreated creates six index-aligned lists, wires the views, and
 * either reparses the body kept in ResponseCache.randomResponse or calls fetchImages. A successful
 * fetch clears the lists, refills them through parseJson, stores the body, and binds a
 * RandomGridAdapter that keeps these same list objects; failure shows the failed text and retry
 * button. Tapping a cell reads that row's fields from the lists by position and opens
 * ImageViewerPortII.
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
import android.widget.AdapterView;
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

public class RandomFragment extends Fragment {
    /**
     * Kept in step by parseJson; index i across all six is one wallpaper, and RandomGridAdapter
     * reads four of them by the same index.
     */
    public ArrayList<String> links, ids, thumbs, dimensions, categories, hosts;
    public GridView gridView;
    public Button retryButton;
    public RandomGridAdapter randomAdapter;
    public ProgressBar progressBar;
    public TextView failedText;
    public RequestQueue requestQueue;
    public FrameLayout adContainer;
    public AdView adView;
    /**
     * Returns the JSON array consumed by parseJson.
     */
    public String randomUrl = "http://wallpaper-api.example/10K_Moon_Wall/10k_moon_read_random.php";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_layout, container, false);
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Created again on each view creation so this view's adapter and click handler do not
        // share lists with an earlier one.
        links = new ArrayList<>();
        thumbs = new ArrayList<>();
        dimensions = new ArrayList<>();
        ids = new ArrayList<>();
        categories = new ArrayList<>();
        hosts = new ArrayList<>();

        this.progressBar = view.findViewById(R.id.download_progress);
        progressBar.setVisibility(View.VISIBLE);

        //load banner ad
        this.adContainer = view.findViewById(R.id.ad_container);
       // Unit id and size must be on the AdView before loadAd, which the delayed task below calls.
       adView = new AdView(getActivity());
        adView.setAdUnitId(getString(R.string.banner_ad_id));
       adContainer.addView(adView);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Screen width in dp for the adaptive banner, e.g. 720 px / 2.0 density = 360.
        int adWidth = (int) (adWidthPixels / density);

        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity().getBaseContext(), adWidth);
        adView.setAdSize(adSize);
 

        this.failedText = view.findViewById(R.id.failed_text);
        failedText.setVisibility(View.INVISIBLE);
        this.retryButton = view.findViewById(R.id.retry_button);
        retryButton.setVisibility(View.INVISIBLE);
        // Puts the views back into the loading state before a new request, so the callbacks can
        // show the grid or the error views again.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                failedText.setVisibility(View.INVISIBLE);
                retryButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                fetchImages();
            }
        });
 

        // A 100 ms delay before the ad request, and no request if the activity is gone or
        // finishing by then.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing()) loadAd();
            }
        }, 100);


        this.gridView = view.findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked position is the index into every list; the viewer receives id,
                // category, link, dimensions and host for that row.
                Intent intent = new Intent(getActivity(), ImageViewerPortII.class);
                intent.putExtra("id", ids.get(i));
                intent.putExtra("category", categories.get(i));
                intent.putExtra("url", links.get(i));
                intent.putExtra("dimensions", dimensions.get(i));
                intent.putExtra("host", hosts.get(i));
                startActivity(intent);
            }
        });

        // If nothing is stored, a queue is made and the network is used; if a body is stored, it
        // is parsed again and no request is sent unless retry is pressed.
        if(ResponseCache.randomResponse.equals("")) {
            this.requestQueue = Volley.newRequestQueue(getActivity());
            fetchImages();
        } else {
            clearLists();
            parseJson(ResponseCache.randomResponse);
            progressBar.setVisibility(View.INVISIBLE);
            // Needs thumbnails, dimensions and links, and an attached fragment; otherwise the
            // failed text and retry button show.
            if(thumbs.size() > 0 && dimensions.size() > 0 && links.size() > 0 && getActivity() != null) {
                // RandomGridAdapter keeps the categories, hosts, thumbs and ids lists as its
                // names, sources, ids and likeKeys.
                randomAdapter = new RandomGridAdapter(getActivity(), categories, hosts, thumbs, dimensions, ids);
                gridView.setAdapter(randomAdapter);
                randomAdapter.notifyDataSetInvalidated();
            } else {
                failedText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }




    /**
     * Queues one GET for random wallpapers; the Volley listeners, not this method, decide whether
     * the grid or the error views appear.
     */
    public final void fetchImages() {
       final StringRequest randomRequest = new StringRequest(Request.Method.GET, randomUrl,
               new Response.Listener<String>() {
                   @Override
                   public void onResponse(String response) {
                       if(response == null) {
                           failedText.setVisibility(View.VISIBLE);
                           retryButton.setVisibility(View.VISIBLE);
                           progressBar.setVisibility(View.INVISIBLE);
                       }
                       // Cleared first so a retried response replaces the rows instead of adding
                       // to them.
                       clearLists();
                       parseJson(response);
                       progressBar.setVisibility(View.INVISIBLE);
                       if(thumbs.size() > 0 && dimensions.size() > 0 && links.size() > 0 && getActivity() != null) {
                           // Only a response that gave rows is reused on the next view creation.
                           ResponseCache.randomResponse = response;
                           // Rebuilt on each success so the grid is bound to the rows just parsed.
                           randomAdapter = new RandomGridAdapter(getActivity(), categories, hosts, thumbs, dimensions, ids);
                           gridView.setAdapter(randomAdapter);
                           randomAdapter.notifyDataSetInvalidated();
                       } else {
                           failedText.setVisibility(View.VISIBLE);
                           retryButton.setVisibility(View.VISIBLE);
                           progressBar.setVisibility(View.INVISIBLE);
                       }
                   }
               }, new Response.ErrorListener() {
           @Override
           public void onErrorResponse(VolleyError error) {
               failedText.setVisibility(View.VISIBLE);
               retryButton.setVisibility(View.VISIBLE);
               progressBar.setVisibility(View.INVISIBLE);
           }
       });
       // Covers a retry after a start from the stored body, when onViewCreated made no queue.
       if (requestQueue == null) requestQueue = Volley.newRequestQueue(getActivity());
       // Turns off Volley's disk cache so each call returns fresh random rows; ResponseCache alone
       // carries a body between views.
       randomRequest.setShouldCache(false);
       requestQueue.add(randomRequest);
    }

    /**
     * Loads a banner into the AdView sized in onViewCreated; in this file only the delayed task
     * calls it.
     */
    public final void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Adds each element's id, cat, host, link, thumb and dim strings to ids, categories, hosts,
     * links, thumbs and dimensions. A body that is not a JSON array, or an element missing a key,
     * raises JSONException; earlier rows stay in the lists, and the error views are shown.
     */
    public void parseJson(String response){
        try {
            JSONArray jsonArray = new JSONArray(response);
            for(int i = 0; i<jsonArray.length(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ids.add(jsonObject.getString("id"));
                categories.add(jsonObject.getString("cat"));
                hosts.add(jsonObject.getString("host"));
                links.add(jsonObject.getString("link"));
                thumbs.add(jsonObject.getString("thumb"));
                dimensions.add(jsonObject.getString("dim"));
            }
        } catch (JSONException e) {
            failedText.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }



    /**
     * Clears in place so the list objects shared with RandomGridAdapter and the click handler stay
     * the same and are simply refilled.
     */
    public void clearLists() {
        links.clear();
        thumbs.clear();
        dimensions.clear();
        ids.clear();
        categories.clear();
        hosts.clear();
    }
}

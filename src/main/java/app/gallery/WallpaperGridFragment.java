/*
 * Shows a grid of wallpapers fetched as a JSON array, with an adaptive banner ad in its layout.
 * onViewCreated sets up the views, then either parses the body kept in ResponseCache.response or
 * requests a new one through loadWallpapers. Both paths clear the six parallel lists, fill them
 * with parseResponse, and hand them to a RatingGridAdapter; if no rows result, they show the
 * failure text and retry button instead. Tapping an item opens ImageViewerPortII with that row's
 * values, and retry repeats the network load.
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

public class WallpaperGridFragment extends Fragment {

    /**
     * parseResponse appends one entry to each of the six lists for every complete JSON object, so
     * index i in each list describes the same wallpaper.
     */
    public ArrayList<String> links;
    public ArrayList<String> thumbs;
    public ArrayList<String> dimensions;
    public ArrayList<String> categories;
    public ArrayList<String> ids;
    public ArrayList<String> hosts;
    public ProgressBar progressBar;

    public RatingGridAdapter gridAdapter;
    public Button retryButton;
    public RequestQueue requestQueue;
    public String apiUrl = "https://api.example/10K_Moon_Wall/10k_moon_read_new.php";
    public GridView gridView;
    public TextView failedText;
    public FrameLayout adContainer;
    public AdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_layout, container, false);

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // New lists on each view creation, so a recreated view does not keep rows from the old
        // one.
        links = new ArrayList();
        thumbs = new ArrayList();
        dimensions = new ArrayList();
        ids = new ArrayList();
        categories = new ArrayList();
        hosts = new ArrayList();

        progressBar = view.findViewById(R.id.download_progress);
        progressBar.setVisibility(View.VISIBLE);

        adContainer = (FrameLayout) view.findViewById(R.id.ad_container);
        adView = new AdView(getActivity());
        adView.setAdUnitId(getString(R.string.banner_ad_id));
        adContainer.addView(adView);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density  = outMetrics.density;
        // Converts pixels to dp for the ad size; for example, 1080 px at density 2.625 gives
        // 411.4, which is truncated to 411.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and set it to bannerAd
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity().getBaseContext(), adWidth);
        // The size and the unit id are both set here, before the delayed loadAd runs.
        adView.setAdSize(adSize);


        failedText = view.findViewById(R.id.failed_text);
        failedText.setVisibility(View.INVISIBLE);
        retryButton = view.findViewById(R.id.retry_button);
        retryButton.setVisibility(View.INVISIBLE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                failedText.setVisibility(View.INVISIBLE);
                retryButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                // Retry always goes to the network.
                loadWallpapers();
            }
        });

        // Ad load deferred 100 ms; getActivity() is null by then if the fragment was detached,
        // and the ad is skipped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                        loadAd();
                    }
                }
        }, 100);

        gridView = view.findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), ImageViewerPortII.class);
                // Reads the fragment's lists at the tapped position; they are in the adapter's
                // order because the adapter was built from these same lists.
                intent.putExtra("id", ids.get(position));
                intent.putExtra("category", categories.get(position));
                intent.putExtra("url", links.get(position));
                intent.putExtra("dimensions", dimensions.get(position));
                intent.putExtra("host", hosts.get(position));
                startActivity(intent);
            }
        });
        // Cached-body path: the body is parsed at once, with no request and no queue.
        if (ResponseCache.response.equals("")) {
            requestQueue = Volley.newRequestQueue(getActivity());
            loadWallpapers();
        } else {
            clearLists();
            parseResponse(ResponseCache.response);
            progressBar.setVisibility(View.INVISIBLE);
            // All lists grow together, so non-empty lists mean at least one row was parsed;
            // getActivity() is null once the fragment is detached.
            if (thumbs.size() > 0 && dimensions.size() > 0 && links.size() > 0 && getActivity() != null) {
                // Argument order matters: thumbs fill the adapter's ids slot, which feeds the
                // thumbnail URLs, and ids become its like keys.
                gridAdapter = new RatingGridAdapter(getActivity(), categories, hosts, thumbs, dimensions, ids);
                gridView.setAdapter(gridAdapter);
                gridAdapter.notifyDataSetInvalidated();
            } else {
                failedText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Called only from the delayed runnable, after the size and the unit id are in place.
     */
    public final void loadAd() {
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest = builder.build();
        adView.loadAd(adRequest);
    }

    public final void loadWallpapers() {
        Request<String> stringRequest = new StringRequest(Request.Method.GET, apiUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // No return after the null case, so a null body is still parsed; parse
                        // then fails and shows the error state.
                        if (response == null) {
                            failedText.setVisibility(View.VISIBLE);
                            retryButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                        // Clearing first matters because parseResponse appends, so without it a
                        // retry would repeat rows. The adapter holds these same list objects, so
                        // the grid's data changes with them.
                        clearLists();
                        parseResponse(response);
                        progressBar.setVisibility(View.INVISIBLE);
                        if (thumbs.size() > 0 && dimensions.size() > 0 && links.size() > 0 && getActivity() != null) {
                            // Only a body that gave rows is cached for the next view creation.
                            ResponseCache.response = response;
                            gridAdapter = new RatingGridAdapter(getActivity(), categories, hosts, thumbs, dimensions, ids);
                            gridView.setAdapter(gridAdapter);
                            gridAdapter.notifyDataSetInvalidated();
                        } else {
                            failedText.setVisibility(View.VISIBLE);
                            retryButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any network or HTTP error takes this path; the lists and any adapter
                        // already set are left as they were.
                        failedText.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });

        // Created lazily because the cached path in onViewCreated never creates it, and a retry
        // still needs a queue.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getActivity());
        // Turns off Volley's own HTTP cache, so each load reaches the server; reuse goes only
        // through ResponseCache.
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);
    }

    public void clearLists() {
        links.clear();
        thumbs.clear();
        dimensions.clear();
        ids.clear();
        categories.clear();
        hosts.clear();
    }

    /**
     * Expects a top-level JSON array of objects, each with the keys id, cat, host, link, thumb and
     * dim; getString coerces numbers to text.
     */
    public void parseResponse(String response) {
        try {
            JSONArray jArray = new JSONArray(response);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonObject = jArray.getJSONObject(i);
                ids.add(jsonObject.getString("id"));
                categories.add(jsonObject.getString("cat"));
                hosts.add(jsonObject.getString("host"));
                links.add(jsonObject.getString("link"));
                thumbs.add(jsonObject.getString("thumb"));
                dimensions.add(jsonObject.getString("dim"));
            }
        } catch (JSONException je) {
            failedText.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }


}

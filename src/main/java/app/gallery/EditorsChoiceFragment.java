/*
 * Shows a grid of editor-picked wallpapers read from a JSON array feed. onViewCreated creates six
 * parallel lists, sets up an adaptive banner and the failure and retry views, then parses the JSON
 * saved in Preferences.editorsChoiceJson or, when that is empty, fetches the feed with Volley
 * through loadWallpapers. parseResponse appends one entry per list for each row, so index i in
 * every list describes the same wallpaper. Grid clicks pass those same-index values to
 * ImageViewerPortII, and retry runs loadWallpapers again.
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

public class EditorsChoiceFragment extends Fragment
{
    public AdView adView;
    public FrameLayout adContainer;

    /**
     * The lists are created anew on each view creation and must exist before clearLists or
     * parseResponse runs, since both use them without null checks.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {   thumbs = new ArrayList<String>();
        dimensions = new ArrayList<String>();
        links = new ArrayList<String>();
        ids = new ArrayList<String>();
        categories = new ArrayList<String>();
        hosts = new ArrayList<String>();

        // The progress bar stays visible until a response, an error or the saved JSON has been
        // handled.
        progressBar = view.findViewById(R.id.download_progress);
        progressBar.setVisibility(View.VISIBLE);

        adContainer = (FrameLayout) view.findViewById(R.id.ad_container);
        // The banner is built in code and placed in the container; its unit id and size must both
        // be set before attachAd calls loadAd.
        adView = new AdView(getActivity());
        adView.setAdUnitId(getString(R.string.banner_ad_id));
        adContainer.addView(adView);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Width in density-independent pixels, for example 1080 px at density 2.625 gives 411.43,
        // truncated by the cast to 411.
        float density = outMetrics.density;
        float widthPixels = outMetrics.widthPixels;
        int adWidth = (int) (widthPixels / density);
        // The banner height for that width and the current orientation comes from the ads library.
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity().getBaseContext(), adWidth);
        adView.setAdSize(adSize);

        failedText = (TextView) view.findViewById(R.id.failed_text);
        failedText.setVisibility(View.INVISIBLE);
        retryButton = (Button) view.findViewById(R.id.retry_button);
        retryButton.setVisibility(View.INVISIBLE);
        // Retry hides the failure views, shows progress and sends the same feed request again.
        retryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                failedText.setVisibility(View.INVISIBLE);
                retryButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);

                loadWallpapers();
            }
        });

        // Posting through a Handler makes attachAd run on this thread after onViewCreated has
        // returned, about 100 ms later.
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                EditorsChoiceFragment.this.attachAd();
            }
        }, 100);

        gridView = (GridView) view.findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
        {
            // position indexes all five lists read here, which parseResponse keeps in step by
            // appending to every list for each row.
            public void onItemClick(android.widget.AdapterView parent, View v, int position, long id)
            {
                Intent intent = new Intent(getActivity(), ImageViewerPortII.class);
                intent.putExtra("id", ids.get(position));
                intent.putExtra("category", categories.get(position));
                intent.putExtra("url", links.get(position));
                intent.putExtra("dimensions", dimensions.get(position));
                intent.putExtra("host", hosts.get(position));

                startActivity(intent);
            }
        });

        // An empty saved string means this view has to fetch; otherwise the saved response is
        // parsed and no request is made.
        if(Preferences.editorsChoiceJson.equals(""))
        {
            // The queue is created only on this branch; loadWallpapers creates it later if the
            // saved-JSON branch was taken.
            requestQueue = Volley.newRequestQueue(getActivity());
            loadWallpapers();
        }
        else
        {
            // Parsing appends, so the lists are emptied first.
            clearLists();
            parseResponse(Preferences.editorsChoiceJson);
            progressBar.setVisibility(View.INVISIBLE);

            // The grid is filled only when rows were parsed and the fragment is still attached;
            // otherwise the failure views are shown.
            if(thumbs.size() > 0 && dimensions.size() > 0 && links.size() > 0 && getActivity() != null)
            {
                // The adapter's names come from categories, types from hosts, ids from thumbs and
                // likeKeys from ids.
                adapter = new WallpaperAdapter(getActivity(), categories, hosts, thumbs, dimensions, ids);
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
        // Emptying all six lists together keeps their indexes aligned when a new response is
        // parsed.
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
            // The response must be a top-level JSON array whose objects each carry the string keys
            // id, cat, host, link, thumb and dim.
            JSONArray jsonArray = new JSONArray(response);

            for (int i=0; i < jsonArray.length(); i++)
            {
                // getJSONObject and getString throw JSONException for a non-object row or a
                // missing key, which ends the loop in the catch block; entries appended before
                // that point stay in the lists.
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
            // A parse failure shows the failure views here; the caller's row-count check then
            // decides whether a grid is still built.
            failedText.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    // It requests the editors' choice wallpapers from the server
    public final void loadWallpapers()
    {
        // Volley delivers both listeners on the main thread, so they can change the views
        // directly.
        Request request = new StringRequest(Request.Method.GET, feedUrl, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    if(response == null)
                    {
                        failedText.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    // Clearing before parsing makes a retry replace the earlier rows instead of
                    // adding to them.
                    clearLists();
                    parseResponse(response);
                    progressBar.setVisibility(View.INVISIBLE);

                    if(thumbs.size() > 0 && dimensions.size() > 0 && links.size() > 0 && getActivity() != null)
                    {
                        // Only a response that gave rows is reused on the next view creation.
                        Preferences.editorsChoiceJson = response;
                        adapter = new WallpaperAdapter(getActivity(), categories, hosts, thumbs, dimensions, ids);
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
            }, new Response.ErrorListener()
        {
            // A network or HTTP error changes only the views; the lists and the grid keep whatever
            // they held before.
            @Override
            public void onErrorResponse(VolleyError error)
            {
                failedText.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });

        // Reached with a null queue after the saved-JSON branch, for example when retry follows a
        // saved response that gave no rows.
        if(requestQueue == null)
            requestQueue = Volley.newRequestQueue(getActivity());
        // Volley's own response cache is bypassed, so each request reaches the server; reuse goes
        // through Preferences instead.
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Inflates the layout holding the grid, progress bar, failure text, retry button and ad
     * container that onViewCreated looks up.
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
    public WallpaperAdapter adapter;

    // This is the request queue
    public RequestQueue requestQueue;

    // This is the url of the feed
    public String feedUrl = "http://api.example/10K_Moon_Wall/10k_moon_read_editors_choice.php";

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
}

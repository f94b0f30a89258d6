/*
 * Reports the kind of active network, and posts a single liked id to a remote endpoint with
 * Volley, ignoring both the reply and any error.
 */
package app.gallery;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class LikeSyncHelper {

    /**
     * Static, so all instances share it; it holds 0 until some code assigns it, and getNetworkType
     * returns it as its fallback.
     */
    public static int defaultNetworkType;
    private static final int WIFI_NETWORK_TYPE = 1;
    private static final int MOBILE_NETWORK_TYPE = 2;

    public String endpointUrl = "http://backend.example/10K_Moon_Wall/10k_moon_like_increment.php";

    public int getNetworkType(Context pActivity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) pActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A null active network means there is no connection; that case, and any type other than
        // Wi-Fi or mobile, returns defaultNetworkType.
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return WIFI_NETWORK_TYPE;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return MOBILE_NETWORK_TYPE;
            }
        }
        return defaultNetworkType;
    }

    /**
     * The adapters call this right after storing a new like, and never when a like is removed.
     */
    public void sendLike(final String id, final Context context){

        StringRequest stringRequest = new StringRequest(Request.Method.POST, endpointUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<String, String>();
                // Volley form-encodes this map as the POST body, so the server receives one field,
                // id.
                params.put("id", id);
                return params;
            }
        };
        // Each call builds a new request queue from the context rather than reusing one.
        Volley.newRequestQueue(context).add(stringRequest);
    }
}

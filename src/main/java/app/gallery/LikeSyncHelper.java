package app.gallery;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import b.u.v;

import c.a.b.t;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts like ids to endpointUrl and reports the active network type.
 */
public class LikeSyncHelper {

    /**
     * Never assigned here, so it is 0 unless set elsewhere; returned when there is no network or
     * it is neither Wi-Fi nor mobile.
     */
    public static int defaultNetworkType;
    private static final int WIFI_NETWORK_TYPE = 1;
    private static final int MOBILE_NETWORK_TYPE = 2;

    public String endpointUrl = "";

    public int getNetworkType(Context pActivity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) pActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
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
     * Fire-and-forget: both callbacks are empty, so success and failure look the same to the
     * caller.
     */
    public void sendLike(final String id, final Context context){

        // method 1 is POST
        c.a.b.v.i stringRequest = new c.a.b.v.i(1, endpointUrl,
                new c.a.b.p.b_2() {
                    @Override
                    public void a(Object response) {
                    }
                },
                new c.a.b.p.a_2() {
                    @Override
                    public void a(t error) {

                    }
                }) {
            @Override
            public Map<String, String> e() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("id", id);
                return params;
            }
        };
        v.f(context).a(stringRequest);
    }
}

/*
 * Opens a floating web view of a public map site at the device's last known location. It uses the
 * GPS fix if there is one, then the network fix, and otherwise the site's start page. No location
 * updates are requested, so the map keeps the position known when the window was built.
 */
package cocktail.floating.splitscreen.multiwindow.mainservice;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.FloatingWindow;

/**
 * Floating map centred on the last known location (GPS, else network).
 */
public class Map extends FloatingWindow {

    @Override
    protected View createContent(int id) {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        if (location == null) {
            webView.loadUrl("https://www.openstreetmap.org/");
        } else {
            String at = location.getLatitude() + "/" + location.getLongitude();
            // Latitude 48.0 and longitude 139.0 give mlat=48.0, mlon=139.0 and map=15/48.0/139.0:
            // a marker at that point, with the map centred there at zoom 15.
            webView.loadUrl("https://www.openstreetmap.org/?mlat=" + location.getLatitude()
                    + "&mlon=" + location.getLongitude() + "#map=15/" + at);
        }
        return webView;
    }
}

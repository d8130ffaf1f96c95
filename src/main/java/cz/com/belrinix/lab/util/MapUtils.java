package cz.com.belrinix.lab.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Location and map camera helpers.
 */
public class MapUtils {

    private static final LatLngBounds UKRAINE_BOUNDS =
            new LatLngBounds(new LatLng(44.38, 22.14), new LatLng(52.38, 40.23));

    /**
     * @return the newest last known fix of the enabled providers, or null without a fix or a
     * location permission
     */
    public static LatLng getLastKnownCoordinates(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best == null ? null : Utils.makeLatLng(best);
    }

    /**
     * Moves the camera to show the whole of Ukraine, with the padding in pixels.
     */
    public static void selectUkraine(GoogleMap map, MapFragment mapFragment, int paddingPx) {
        View view = mapFragment.getView();
        int width;
        int height;
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            width = view.getWidth();
            height = view.getHeight();
        } else {
            // Not laid out yet: the screen size stands in for the map's.
            width = mapFragment.getResources().getDisplayMetrics().widthPixels;
            height = mapFragment.getResources().getDisplayMetrics().heightPixels;
        }
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(UKRAINE_BOUNDS, width, height, paddingPx));
    }
}

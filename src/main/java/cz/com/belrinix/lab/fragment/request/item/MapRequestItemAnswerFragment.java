/*
 * Shows a small map with a marker for one point in a request answer and stores that point as
 * latitude and longitude columns. On creation it takes the last known coordinates as a pending
 * point and asks the network provider for a single fix. Until getMapAsync delivers the map, points
 * wait in mLocationToSet, and onMapReady draws the pending one. A tap opens MapActivity unless the
 * item is read-only, and its result replaces the point. fetch and fill move the point to and from
 * the database, and hasInfo reports whether mLocation is set.
 */
package cz.com.belrinix.lab.fragment.request.item;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.activity.MapActivity;
import cz.com.belrinix.lab.util.MapUtils;
import cz.com.belrinix.lab.util.Utils;

public class MapRequestItemAnswerFragment extends RequestItemFragment implements GoogleMap.OnMapClickListener, OnMapReadyCallback, LocationListener
{
    public static final String COL_LATITUDE = "latitude";
    public static final String COL_LONGITUDE = "longitude";
    /**
     * onActivityResult matches this code to recognise the MapActivity result.
     */
    public static final int MAP_REQUEST_CODE = 23;

    /**
     * Null until onMapReady; setLocation checks it to decide between drawing now and deferring.
     */
    private GoogleMap mMap;
    private MapFragment mMapFragment;
    /**
     * The stored answer. It is set by fetch, by a MapActivity result, or by setLocation once the
     * map is ready.
     */
    private LatLng mLocation;
    private TextView mMapHint;
    /**
     * Point waiting for the map; onMapReady clears it after drawing.
     */
    private LatLng mLocationToSet;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null, in which case onMapReady falls back to MapUtils.selectUkraine.
        mLocationToSet = MapUtils.getLastKnownCoordinates(getActivity());
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Either location permission is enough. Without both, no fix is requested and only the
            // last known point is used.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                // A null Looper sends the single callback to the calling thread's looper, here the
                // main thread.
                lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map_req_answer_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map is a platform MapFragment found through the activity, not a child of this
        // fragment.
        mMapFragment = getBasicActivity().findFragmentNative(R.id.map_view_fragment);
        mMapFragment.getMapAsync(this);
        mMapHint = Utils.findView(view, R.id.request_hint);
        // Re-applies the inherited flag now that the view exists.
        setReadonly(mReadonly);
        // The hint stays hidden regardless of the read-only state.
        mMapHint.setVisibility(View.GONE);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // With gestures off, the map is only a preview and a tap target; the point is chosen in
        // MapActivity.
        mMap.getUiSettings().setAllGesturesEnabled(false);
        mMap.setOnMapClickListener(this);
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        // The pending point is drawn once and then cleared so it is not applied again.
        if (mLocationToSet != null) {
            setLocation(mLocationToSet);
            mLocationToSet = null;
        } else {
            MapUtils.selectUkraine(mMap, mMapFragment, 50);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Taps do nothing in read-only mode.
        if (mReadonly) return;
        // The current point, which may be null, is passed to MapActivity as its starting point.
        MapActivity.startActivityForResult(this, MAP_REQUEST_CODE, mLocation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes leave the point unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == MAP_REQUEST_CODE) {
            mLocation = data.getParcelableExtra(MapActivity.EXTRA_LOCATION);
            setLocation(mLocation);
        }
    }

    private void setLocation(LatLng location) {
        // Before the map is ready, only the pending point changes, so mLocation and hasInfo stay
        // as they were.
        if (mMap != null) {
            mLocation = location;
            mMap.clear();
            mMap.addMarker(new MarkerOptions()
                    .position(location)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)));
            // Close-up on the point, at the zoom the map picker uses.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, MapActivity.ZOOM));
        } else {
            mLocationToSet = location;
        }
    }

    public LatLng getLocation() {
        return mLocation;
    }

    @Override
    public void fetch(Cursor c) {
        double lat = Utils.getDouble(c, COL_LATITUDE);
        double lng = Utils.getDouble(c, COL_LONGITUDE);
        // mLocation is set here directly, so the fetched point counts even before the map is
        // ready. The network fix is no longer wanted, so it cannot replace the stored point.
        removeLocationUpdates();
        mLocation = new LatLng(lat, lng);
        setLocation(mLocation);
    }

    @Override
    public void fill(ContentValues cv) {
        // Requires mLocation to be set, so call this only when hasInfo is true; a null point
        // throws here.
        cv.put(COL_LATITUDE, mLocation.latitude);
        cv.put(COL_LONGITUDE, mLocation.longitude);
    }

    @Override
    public boolean hasInfo() {
        // A point that is only pending in mLocationToSet does not count.
        return mLocation != null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a fix that is still pending once the fragment is destroyed.
        removeLocationUpdates();
    }

    /** Cancels the single network fix asked for in onCreate, if it is still pending. */
    private void removeLocationUpdates() {
        ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix that arrives after the map is ready becomes the stored point; an earlier fix only
        // replaces the pending point.
        setLocation(Utils.makeLatLng(location));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }
}

/*
 * Lets the user pick a point on a map and returns it to the caller as a LatLng extra. A location
 * passed in the intent is marked and centred. Otherwise the camera follows the last known
 * coordinates and a single GPS or network fix, requested at start and again from the
 * current-location button. The map arrives asynchronously, so tryMoveCamera ignores moves made
 * before onMapReady, which then repeats the move from the stored fields. A map tap sets the chosen
 * point, enables confirm and cancels pending updates. The home button returns RESULT_CANCELED.
 */
package cz.com.belrinix.lab.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.fragment.BaseDialogFragment;
import cz.com.belrinix.lab.util.MapUtils;
import cz.com.belrinix.lab.util.Utils;

public class MapActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener, LocationListener {

    /**
     * Zoom level used for every camera animation on this screen.
     */
    public static final int ZOOM = 16;
    /**
     * The same key carries the starting position in and the picked position back out.
     */
    public static final String EXTRA_LOCATION = "location";
    private Button mConfirmButton;
    private LocationManager mLocationManager;
    private GoogleMap mMap;
    private MapFragment mMapFragment;
    /**
     * The point returned on confirm; only the caller's location or a map tap sets it, never a
     * device fix.
     */
    private LatLng mLocation;
    /**
     * Newest known device position; used only to move the camera.
     */
    private LatLng mLastLocation;
    private LatLng mRequestedLocation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        mMapFragment = findFragmentNative(R.id.map_view_fragment);
        mMapFragment.getMapAsync(this);
        mConfirmButton = findView(R.id.pick_location_button);
        mRequestedLocation = getIntent().getParcelableExtra(EXTRA_LOCATION);
        mLocation = mRequestedLocation;
        // Confirm is enabled only when there is a point to return: the requested one now, or a
        // tapped one later.
        mConfirmButton.setEnabled(mLocation != null);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mLastLocation = MapUtils.getLastKnownCoordinates(this);
        // A requested location takes precedence. If the map is not ready yet this move is dropped,
        // and onMapReady repeats it.
        if (mLastLocation != null && mRequestedLocation == null) {
            tryMoveCamera(mLastLocation.longitude, mLastLocation.latitude);
        }
        tryAcquireLocation();
    }

    @Override
    public String getScreenName() {
        return getString(R.string.map_activity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A single update still pending when the screen closes would keep it referenced.
        mLocationManager.removeUpdates(this);
    }

    public static void startActivityForResult(Activity activity, int requestCode, LatLng position) {
        activity.startActivityForResult(makeStartIntent(activity, position), requestCode);
    }

    public static void startActivityForResult(Fragment fragment, int requestCode, LatLng position) {
        fragment.startActivityForResult(makeStartIntent(fragment.getActivity(), position), requestCode);
    }

    private static Intent makeStartIntent(Context context, LatLng position) {
        Intent intent = new Intent(context, MapActivity.class);
        intent.putExtra(EXTRA_LOCATION, position);
        return intent;
    }

    private void showGpsDisabledDialog() {
        PositioningWarningDialog positioningWarningDialog = new PositioningWarningDialog();
        positioningWarningDialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = Utils.makeLatLng(location);
        tryMoveCamera(location.getLongitude(), location.getLatitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }


    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        mMap.setOnMapClickListener(this);
        // The map's own my-location button is hidden, and the screen's current-location button
        // calls tryAcquireLocation instead; the location dot itself stays shown.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.setMyLocationEnabled(true);
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // Same precedence as onCreate: the requested point is marked and zoomed to, and the last
        // known fix only moves the camera.
        if (mRequestedLocation != null) {
            setPosition(mRequestedLocation);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mRequestedLocation, ZOOM));
        } else if (mLastLocation != null) {
            tryMoveCamera(mLastLocation.longitude, mLastLocation.latitude);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        mLocation = latLng;
        setPosition(latLng);
        mConfirmButton.setEnabled(true);
        // Cancels any pending single update, so a late fix cannot pull the camera away from the
        // tapped point.
        mLocationManager.removeUpdates(this);
    }

    private void setPosition(LatLng latLng) {
        // Clearing first keeps at most one marker on the map.
        mMap.clear();
        mMap.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reached from the confirm button, which is enabled only after mLocation is set, so the result
     * carries a non-null point.
     */
    public void onLocationPickClicked(View button) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_LOCATION, mLocation);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    public void onCurrentLocationClicked(View button) {
        tryAcquireLocation();
    }

    /**
     * GPS is preferred when both providers are on. Each request asks for one update on the calling
     * thread's looper. With neither provider on, the warning dialog shows and the camera falls
     * back to the last known fix.
     */
    private void tryAcquireLocation() {
        boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGpsEnabled) {
            mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
            Toast.makeText(this, R.string.map_retreiving_from_gps, Toast.LENGTH_SHORT).show();
        } else if (isNetworkEnabled) {
            mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
            Toast.makeText(this, R.string.map_retreiving_from_network, Toast.LENGTH_SHORT).show();
        } else {
            showGpsDisabledDialog();
            if (mLastLocation != null) {
                tryMoveCamera(mLastLocation.longitude, mLastLocation.latitude);
            }
        }
    }

    /**
     * Takes longitude first but builds the LatLng latitude first; every caller here passes
     * longitude, latitude in that order.
     */
    private void tryMoveCamera(double longitude, double latitude) {
        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), ZOOM));
        }
    }

    /**
     * A dialog that cannot be cancelled from outside: the positive button opens the system
     * location-source settings, and the negative one only dismisses it. It is a public static
     * class so the fragment manager can recreate it.
     */
    public static class PositioningWarningDialog extends BaseDialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                    .setMessage(R.string.map_gps_disabled)
                    .setCancelable(false)
                    .setPositiveButton(R.string.map_button_settings, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.map_button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    })
                    .create();

        }
    }
}

/*
 * Lists request summaries from the local requests database and opens existing or new requests. The
 * summary cursor goes to the adapter at creation and is replaced on each resume and each
 * requests-changed broadcast; the adapter's last cursor is closed in onDestroy. Location, camera
 * and storage permissions are requested at creation and on each new-request tap; opening a request
 * needs location, creating one needs all three. With phone-state permission, each resume starts
 * UpdateService and fetches the Firebase token, stores it, and sends it to the server on a
 * background thread until it counts as sent.
 */
package cz.com.belrinix.lab.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.github.kayvannj.permission_utils.Func;
import com.github.kayvannj.permission_utils.PermissionUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.adapter.RequestsAdapter;
import cz.com.belrinix.lab.database.RequestsDatabase;
import cz.com.belrinix.lab.receiver.LocalBroadcastReceiver;
import cz.com.belrinix.lab.service.BelrinixFirebaseMessagingService;
import cz.com.belrinix.lab.service.UpdateService;
import cz.com.belrinix.lab.util.SharedPrefUtils;
import cz.com.belrinix.lab.util.Utils;
import cz.com.belrinix.lab.view.AdvancedRecyclerView;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.Callable;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.github.kayvannj.permission_utils.PermissionUtil.with;
import static io.reactivex.schedulers.Schedulers.io;

public class RequestsListActivity extends BaseActivity {
    private static final String TAG = RequestsListActivity.class.getSimpleName();
    /**
     * Request code passed to ask for the permission request.
     */
    private static final int REQUEST_PERMISSIONS = 22;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private RequestsAdapter mAdapter;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, RequestsListActivity.class));
    }

    /**
     * Each call queries a fresh summary cursor and hands it to the adapter.
     */
    private void updateList() {
        Cursor cursor = RequestsDatabase.getInstance().getRequestsSummary();
        mAdapter.updateCursor(cursor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requests_list);
        findViewById(R.id.requests_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCreateRequestClicked(view);
            }
        });
        AdvancedRecyclerView requestsList = findView(R.id.requests_list);
        requestsList.setLayoutManager(new LinearLayoutManager(this));
        requestsList.tryAttachEmptyView(this);
        Cursor cursor = RequestsDatabase.getInstance().getRequestsSummary();
        requestsList.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new RequestsAdapter(cursor, this);
        requestsList.setAdapter(mAdapter);
        permisionCheck();
        mAdapter.setListener(new RequestsAdapter.OnRequestItemClickedListener() {
            @Override
            public void onItemClicked(View view, int position) {
                // Without fine location a toast is shown and the request does not open.
                if(!with(RequestsListActivity.this).has(ACCESS_FINE_LOCATION)){
                    Toast.makeText(RequestsListActivity.this, R.string.error_temp_request_geo_adapter,
                            Toast.LENGTH_SHORT).show();
                }else {
                    // The adapter's item id is used as the local request id, narrowed to int for
                    // RequestViewActivity's int extra.
                    long clickedId = mAdapter.getItemId(position);
                    RequestViewActivity.startActivity(RequestsListActivity.this, (int) clickedId);
                }
            }
        });
        mUpdateReceiver.register(this);
    }

    @Override
    public String getScreenName() {
        return getString(R.string.requests_list_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without READ_PHONE_STATE neither the service nor the token work runs, but the list is
        // still refreshed.
        if (PermissionUtil.with(this).has(READ_PHONE_STATE)) {
            UpdateService.startService(this, true);
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            // A failed task or a null result returns before anything is saved.
                            if (!task.isSuccessful() || task.getResult() == null) return;
                            String pushToken = task.getResult().getToken();
                            // The token is stored before the sent check, so the saved copy is
                            // updated even when nothing is sent.
                            new SharedPrefUtils(RequestsListActivity.this).savePushToken(pushToken);
                            // Sent only while the server does not have it yet.
                            if (new SharedPrefUtils(RequestsListActivity.this).isPushTokenSent()) return;
                            // Added to the composite so that clear in onDestroy disposes pending
                            // work.
                            compositeDisposable.add(Single
                                    .fromCallable(new Callable<Object>() {
                                        @Override
                                        public Object call() {
                                            // Reads back the token just saved to the preferences.
                                            BelrinixFirebaseMessagingService.sendRegistrationToServer
                                                    (new SharedPrefUtils(RequestsListActivity.this)
                                                            .getPushToken(), RequestsListActivity.this);
                                            return 1;
                                        }
                                    })
                                    .subscribeOn(io())
                                    .observeOn(io())
                                    .subscribe(new Consumer<Object>() {
                                        @Override
                                        public void accept(Object o) {
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) {
                                            // Failures are only logged; prefixing "" keeps a null
                                            // message from breaking the string.
                                            Log.d(TAG, "" + throwable.getMessage());
                                        }
                                    }));

                        }
                    });
        }
        updateList();
    }

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        compositeDisposable.clear();
        mUpdateReceiver.unregister(this);
        // The null check covers an onCreate that ended before the adapter was set.
        if (mAdapter != null) Utils.closeCursor(mAdapter.getCursor());
    }

    private LocalBroadcastReceiver mUpdateReceiver = new LocalBroadcastReceiver
            (UpdateService.ACTION_REQUESTS_CHANGED) {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateList();
        }
    };

    public void onCreateRequestClicked(View view) {
        // The flags are read before permisionCheck, so a grant made in the dialog from this tap is
        // only seen on the next tap.
        boolean hasStorage = PermissionUtil.with(this).has(WRITE_EXTERNAL_STORAGE);
        boolean hasLocation = PermissionUtil.with(this).has(ACCESS_FINE_LOCATION);
        boolean hasCamera = PermissionUtil.with(this).has(CAMERA);
        permisionCheck();
        if (hasStorage && hasLocation && hasCamera)
            RequestActivity.startActivity(this);
        else
            Toast.makeText(this, R.string.error_temp_request_geo, Toast.LENGTH_SHORT).show();
    }

    private PermissionUtil.PermissionRequestObject mPermissionRequest;

    /**
     * Both callbacks are empty; the outcome only shows in later has() checks.
     */
    private void permisionCheck() {
        mPermissionRequest = PermissionUtil.with(this).request(ACCESS_FINE_LOCATION,
                CAMERA,WRITE_EXTERNAL_STORAGE)
                .onAllGranted(new Func() {
                    @Override
                    protected void call() {

                    }
                })
                .onAnyDenied(new Func() {
                    @Override
                    protected void call() {

                    }
                })
                .ask(REQUEST_PERMISSIONS);
    }
}

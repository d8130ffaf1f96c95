/*
 * Lists the stored push alarms from the push log database, sorted by AlarmVermin's natural
 * ordering and shown through a VerminSectionAdapter. Opening the screen marks each loaded entry as
 * read in the database before the adapter is attached.
 */
package cz.com.belrinix.lab.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.adapter.VerminSectionAdapter;
import cz.com.belrinix.lab.database.PushLogDatabase;
import cz.com.belrinix.lab.remote.object.AlarmVermin;
import cz.com.belrinix.lab.view.AdvancedRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InfoAlarmListActivity extends BaseActivity  {

    private VerminSectionAdapter mAdapter;
    private AdvancedRecyclerView mRecyclerView;
    private List<AlarmVermin> mAlarmVermins;
    private String mSearchText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_alarm);
        mRecyclerView = findView(R.id.alarm_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        initAdapter();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitle(getString(R.string.warnig_problem_sow));
    }

    /**
     * If the database returns null, no adapter is set, the list stays empty and mAlarmVermins
     * stays null.
     */
    private void initAdapter() {

        List<AlarmVermin> pushLogList = PushLogDatabase.getInstance().getPushLogList();
        if (pushLogList != null) {
            mAlarmVermins = pushLogList;
            // Sorts in place the list returned by the database; the order comes from AlarmVermin's
            // compareTo.
            Collections.sort(mAlarmVermins);
            // Each alarm costs one database update per onCreate, so every loaded entry counts as
            // read as soon as the screen is built.
            for(AlarmVermin alarmVermin : mAlarmVermins) {
                int pushLogId = alarmVermin.getPushLogId();
                    PushLogDatabase.getInstance().updatePushLogReadStatusToRead(pushLogId);
            }
            setAdapter();
        }
    }

    private void setAdapter() {
        mAdapter = new VerminSectionAdapter(mAlarmVermins, getApplicationContext());
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Matches against the lower-cased message but leaves filterText as given, so the caller must
     * pass lower case: "aphid" matches the message "Aphid alert" but "Aphid" does not. Each call
     * replaces the adapter with a new one.
     */
    private void filterRecyclerView(String filterText) {
        List<AlarmVermin> filteredVermins = new ArrayList<>();
        for (int i = 0; i < mAlarmVermins.size(); i++) {
            AlarmVermin vermin = mAlarmVermins.get(i);
            if (vermin.getMessage().toLowerCase().contains(filterText)) {
                filteredVermins.add(mAlarmVermins.get(i));
            }
        }
        mAdapter = new VerminSectionAdapter(filteredVermins, getApplicationContext());
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    public static Intent makeStartIntent(Context context) {
        Intent intent = new Intent(context, InfoAlarmListActivity.class);
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }


    @Override
    public String getScreenName() {
        return  "Увага! Загроза!";
    }

}

/*
 * Lets the user choose which launcher apps are selected, saving the choice as JSON under
 * "apps_list_2" in the "data1" preferences and passing each toggle to whichever of AccessService
 * and NotificationService is active. onCreate may open system settings, binds an
 * ApplicationAdapter to appsListShow, then starts AppLoader. AppLoader reads the saved list and
 * drops uninstalled apps off the main thread, then hands each launcher entry to onProgressUpdate
 * on the UI thread. onProgressUpdate marks saved apps as selected and places them before the
 * unselected rows. Item clicks flip a row, rebuild selectedAppsList, refresh the count and rewrite
 * the preference, while onResume shows ON or OFF from the two services' state.
 */
package com.zalnozo.flashalert.activites;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalnozo.flashalert.adapter.ApplicationAdapter;
import com.zalnozo.flashalert.datamodel.ApplicationInfo;
import com.zalnozo.flashalert.datamodel.ApplicationInfoToShow;
import com.zalnozo.flashalert.service.AccessService;
import com.zalnozo.flashalert.service.NotificationService;
import com.zalnozo.flashalert.ultis.Logcat;
import com.zalnozo.premium.flashnotification.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ManageAppActivity extends Activity {

    private ListView lvApps;
    private ApplicationAdapter appsAdapter;
    /**
     * Rows shown in the list; the adapter holds this same list instance, so adding, removing or
     * flagging rows here and then calling notifyDataSetChanged is how the view updates.
     */
    private ArrayList<ApplicationInfoToShow> appsListShow = new ArrayList<ApplicationInfoToShow>();
    /**
     * Apps stored as selected; AppLoader replaces this list with the deserialized one, and
     * contains/remove match it against toApplicationInfo() results through ApplicationInfo
     * equality.
     */
    private ArrayList<ApplicationInfo> selectedAppsList = new ArrayList<>();
    private SharedPreferences.Editor editor;
    /**
     * Static and assigned in onCreate; AppLoader reads it from its background thread, so it must
     * be set before the loader starts.
     */
    private static SharedPreferences pre;
    private TextView tvCount, tvActiveTitle, tvActiveStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_app);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // startActivityForResult returns at once, so the rest of onCreate still runs while the
            // settings screen opens on top.
            if (!AccessService.isActive() && !NotificationService.isActive()) {
                goAccessibility();
            }
        }

        pre = getSharedPreferences("data1", Context.MODE_PRIVATE);
        editor = pre.edit();

        findViewById(R.id.manage_app_title_container_up).setOnClickListener(onClick);
        findViewById(R.id.manage_app_active_container).setOnClickListener(onClick);
        tvCount = (TextView) findViewById(R.id.tvCount);
        tvActiveTitle = (TextView) findViewById(R.id.manage_app_active_text_title);
        tvActiveStatus = (TextView) findViewById(R.id.manage_app_active_text_status);

        ((TextView) findViewById(R.id.tvTitle)).setTypeface(MainActivity.type_Roboto_Medium);
        tvCount.setTypeface(MainActivity.type_Roboto_Medium);
        tvActiveStatus.setTypeface(MainActivity.type_Roboto_Medium);
        tvActiveTitle.setTypeface(MainActivity.type_Roboto_Regular);

        lvApps = (ListView) findViewById(R.id.manage_app_listview);

        appsAdapter = new ApplicationAdapter(this, 0, appsListShow);
        lvApps.setAdapter(appsAdapter);

        // Started only after the adapter is attached, because onProgressUpdate calls
        // appsAdapter.notifyDataSetChanged.
        new AppLoader().execute();

        lvApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The service calls are made only for services that report active, so toggling
                // with both off changes only the row and the saved preference.
                if (appsListShow.get(position).isSelected()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        if (NotificationService.isActive()) {
                            NotificationService.removeAppList(appsListShow.get(position));
                        }
                    }
                    if (AccessService.isActive()) {
                        AccessService.removeAppList(appsListShow.get(position));
                    }
                    appsListShow.get(position).setSelected(false);
                } else {
                    appsListShow.get(position).setSelected(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        if (NotificationService.isActive()) {
                            NotificationService.addAppList(appsListShow.get(position));
                        }
                    }
                    if (AccessService.isActive()) {
                        AccessService.addAppList(appsListShow.get(position));
                    }
                }
                appsAdapter.notifyDataSetChanged();

                // Every listed app's entry is rebuilt from its row, so it matches what the list
                // shows; saved apps whose rows are still loading keep their entries.
                for (ApplicationInfoToShow infoToShow : appsListShow) {
                    // remove(Object) drops only the first equal entry, so each row clears at most
                    // one saved copy before the selected rows are added back below.
                    selectedAppsList.remove(infoToShow.toApplicationInfo());
                }
                // Selected rows are re-added in display order, so the saved list follows the
                // list's current ordering.
                Iterator<ApplicationInfoToShow> iterator = appsListShow.iterator();
                while (iterator.hasNext()) {
                    ApplicationInfoToShow infoToShow = iterator.next();
                    if (infoToShow.isSelected()) {
                        selectedAppsList.add(infoToShow.toApplicationInfo());
                    }
                }

                updateCount();

                // An empty selection is stored as null, which makes AppLoader skip parsing on the
                // next load; commit writes synchronously on the UI thread.
                if (!selectedAppsList.isEmpty()) {
                    Log.d("TEST", "Save selected list: " + selectedAppsList.size());
                    editor.putString("apps_list_2", new Gson().toJson(selectedAppsList));
                    editor.commit();
                } else {
                    editor.putString("apps_list_2", null);
                    editor.commit();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // && binds tighter than ||, so OFF shows when the API is 18 or above and both services are
        // off, or when the API is below 18 and AccessService is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && AccessService.isActive() == false && NotificationService.isActive() == false
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && AccessService.isActive() == false) {
            tvActiveTitle.setText(getString(R.string.tab_to_turn_on));
            tvActiveStatus.setText("OFF");
            tvActiveStatus.setBackgroundColor(getResources().getColor(R.color.status_off));
        } else {
            tvActiveTitle.setText(getString(R.string.tab_to_turn_off));
            tvActiveStatus.setText("ON");
            tvActiveStatus.setBackgroundColor(getResources().getColor(R.color.status_on));
        }

        super.onResume();
    }

    /**
     * Shared by the two containers registered in onCreate; any other view id does nothing.
     */
    View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.manage_app_active_container:
                    goAccessibility();
                    break;
                case R.id.manage_app_title_container_up:
                    finish();
                    // Exit uses no enter animation and R.anim.out for the closing screen.
                    overridePendingTransition(0, R.anim.out);
                    break;
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void goAccessibility() {
        Intent intent;
        // If no screen shows the notification listener settings, the accessibility settings
        // screen is opened instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            } catch (Exception ex) {
                intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            }
        } else {
            intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        }
        // If no activity handles the chosen intent, the accessibility settings screen is started
        // instead; returning from either screen runs onResume, which refreshes the ON/OFF status.
        try {
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException ex) {
            startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // finish and the exit animation run before super.onBackPressed, so this screen closes with
        // the same animation as the up button.
        finish();
        overridePendingTransition(0, R.anim.out);
        super.onBackPressed();
    }

    /**
     * Returns true only when getPackageInfo succeeds; NameNotFoundException or any
     * RuntimeException from the lookup yields false.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        } catch (RuntimeException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Takes no input, publishes one ApplicationInfoToShow per launcher entry and returns nothing.
     */
    class AppLoader extends AsyncTask<Void, ApplicationInfoToShow, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A missing key gives null, which skips parsing and pruning, so every row starts
            // unselected.
            String toSave = pre.getString("apps_list_2", null);
            if (toSave != null) {
                // The anonymous TypeToken subclass keeps the ArrayList<ApplicationInfo> element
                // type that generics erase, so Gson builds ApplicationInfo objects rather than
                // maps.
                Type type = new TypeToken<ArrayList<ApplicationInfo>>() {
                }.getType();
                selectedAppsList = new Gson().fromJson(toSave, type);
                Log.d("TEST", "Get list: " + selectedAppsList.size());

                // Drop saved apps that are no longer installed
                ArrayList<ApplicationInfo> temp = new ArrayList<>();
                // Pruning loops over a copy, because removing from selectedAppsList while
                // iterating over it would throw ConcurrentModificationException.
                temp.addAll(selectedAppsList);
                for (ApplicationInfo info : temp) {
                    if (!appInstalledOrNot(info.getPackageName())) {
                        selectedAppsList.remove(info);
                    }
                }

                // The pruned list is written back, and null is stored if nothing is left.
                if (!selectedAppsList.isEmpty()) {
                    Log.d("TEST", "Save selected list after check: " + selectedAppsList.size());
                    editor.putString("apps_list_2", new Gson().toJson(selectedAppsList));
                    editor.commit();
                } else {
                    editor.putString("apps_list_2", null);
                    editor.commit();
                }
            }

            PackageManager packageManager = getApplicationContext().getPackageManager();
            List<ResolveInfo> apps;
            // ACTION_MAIN with CATEGORY_LAUNCHER matches launcher activities, so an app with
            // several launcher activities yields several rows with the same package name.
            Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            apps = getApplicationContext().getPackageManager().queryIntentActivities(i, 0);
            appsListShow.clear();
            for (ResolveInfo info : apps) {

                ApplicationInfoToShow infoToShow = new ApplicationInfoToShow();
                infoToShow.setName(info.loadLabel(packageManager).toString());
                infoToShow.setIcon(info.loadIcon(packageManager));
                infoToShow.setPackageName(info.activityInfo.packageName);

                // Rows are added to appsListShow only on the UI thread in onProgressUpdate, in the
                // order the query returns them.
                publishProgress(infoToShow);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(ApplicationInfoToShow... values) {
            super.onProgressUpdate(values);
            ApplicationInfoToShow infoToShow = values[0];
            updateCount();
            // Unselected apps are appended at the end in query order.
            if (!selectedAppsList.contains(infoToShow.toApplicationInfo())) {
                appsListShow.add(infoToShow);
            } else {
                // Selected apps are kept ahead of the unselected ones
                infoToShow.setSelected(true);
                // Example: rows [A*, B*, C, D] with * selected and a new selected E; the scan
                // finds the first unselected row at i=2 and inserts there, giving [A*, B*, E*, C,
                // D].
                if (!appsListShow.isEmpty()) {
                    ArrayList<ApplicationInfoToShow> temp = new ArrayList<>();
                    temp.addAll(appsListShow);

                    // i is declared outside the loop so that its final value shows whether break
                    // ran; i == temp.size() means every row was selected.
                    int i = 0;
                    for (i = 0; i < temp.size(); i++) {
                        if (!temp.get(i).isSelected()) {
                            appsListShow.add(i, infoToShow);
                            Logcat.v("Add: " + infoToShow.getName() + " at " + i);

                            break;
                        }
                    }

                    if (i == temp.size()) {
                        appsListShow.add(infoToShow);
                        Logcat.v("Add: " + infoToShow.getName() + " at MAX");
                    }
                } else {
                    appsListShow.add(0, infoToShow);
                    Logcat.v("Empty add: " + infoToShow.getName());
                }
            }

            appsAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Orders apps by name with String.compareTo, which is case-sensitive, so "Zoo" sorts before
     * "apple".
     */
    class SortAppName implements Comparator<ApplicationInfo> {

        @Override
        public int compare(ApplicationInfo info1, ApplicationInfo info2) {
            return info1.getName().compareTo(info2.getName());
        }

    }

    /**
     * Shows the number of selected apps and an empty label at zero; the null checks skip the
     * update when the view or the list is not set.
     */
    private void updateCount() {
        if (tvCount != null && selectedAppsList != null) {
            tvCount.setText(selectedAppsList.size() > 0 ? (selectedAppsList.size() + "") : "");
        }
    }
}

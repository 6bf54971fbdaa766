/*
 * Shows one installed app, passed in as a parcelable AppEntry extra, as a header card above a
 * RecyclerView of label and value rows, and offers actions on that app. onCreate fills the shared
 * infos list that AppDetailAdapter draws, and tapping a row offers to copy its value to the
 * clipboard. Menu items open the app's store page or launch the app. Buttons open system settings
 * or uninstall, or, after a confirmation dialog, freeze/unfreeze or convert the app on a
 * background thread. After each background change, setupViewHolder runs again on the UI thread so
 * the card and button labels match the entry's new state.
 */
package cn.tallarel.appplus.appdetail;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.tallarel.appplus.AppEntry;
import cn.tallarel.appplus.AppPlus;
import cn.tallarel.appplus.R;
import cn.tallarel.appplus.applist.AppListViewHolder;
import cn.tallarel.appplus.listener.OnRecyclerViewItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class AppDetailActivity extends AppCompatActivity implements OnRecyclerViewItemClickListener, View.OnClickListener {
    /**
     * Intent extra key under which callers put the AppEntry to show; onCreate reads it with
     * getParcelableExtra.
     */
    public static final String KEY_EXTRA = "app_extra";
    /**
     * Rows of the detail list; the adapter keeps this same list object, so rows added here are
     * what the RecyclerView shows.
     */
    private List<AppDetail> infos = new ArrayList<>();
    /**
     * App being shown; null when the intent carries no such extra.
     */
    private AppEntry appEntry;
    private RecyclerView recyclerView;
    /**
     * Row holder from the app list, reused to fill the header card so it looks like a list row.
     */
    private AppListViewHolder viewHolder;
    /**
     * Kept as fields because setupViewHolder changes their labels whenever the app's frozen or
     * system state changes.
     */
    private AppCompatButton freezeAppButton, convertAppButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);
        appEntry = getIntent().getParcelableExtra(KEY_EXTRA);
        viewHolder = new AppListViewHolder(findViewById(R.id.app_info_card_view));

        recyclerView = findViewById(R.id.infoRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // The adapter is built while infos is still empty; the rows added at the end of onCreate
        // are read when the list is first laid out.
        AppDetailAdapter adapter = new AppDetailAdapter(infos);
        adapter.setOnRecyclerViewClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        AppCompatButton openInSettingsButton = findViewById(R.id.openInSettings);
        openInSettingsButton.setOnClickListener(this);
        convertAppButton = findViewById(R.id.convertApp);
        convertAppButton.setOnClickListener(this);
        freezeAppButton = findViewById(R.id.freeze);
        freezeAppButton.setOnClickListener(this);
        AppCompatButton uninstallAppButton = findViewById(R.id.uninstall);
        uninstallAppButton.setOnClickListener(this);

        // Without an entry the screen keeps its default title and an empty list.
        if (appEntry != null) {
            setTitle(appEntry.getAppName());
            setupViewHolder(appEntry);
            infos.add(new AppDetail(getString(R.string.info_app_name), appEntry.getAppName()));
            infos.add(new AppDetail(getString(R.string.package_name), appEntry.getPackageName()));
            infos.add(new AppDetail(getString(R.string.placement), appEntry.getApkPlacement()));
            infos.add(new AppDetail(getString(R.string.version_name), appEntry.getVersionName()));
            // Concatenating with "" turns the numeric version code into text.
            infos.add(new AppDetail(getString(R.string.version_code), appEntry.getVersionCode() + ""));
            infos.add(new AppDetail(getString(R.string.apk_size), AppPlus.formatFileSize(appEntry.getApkSize())));
            infos.add(new AppDetail(getString(R.string.first_install_time), AppPlus.formatTime(appEntry.getFirstInstallTime())));
            infos.add(new AppDetail(getString(R.string.last_update_time), AppPlus.formatTime(appEntry.getLastUpdateTime())));
            infos.add(new AppDetail(getString(R.string.min_sdk_version), "SDK " + appEntry.getMinSdkVersion()));
            infos.add(new AppDetail(getString(R.string.target_sdk_version), "SDK " + appEntry.getTargetSdkVersion()));
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_app_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case R.id.action_open_in_app_market:
                // The market scheme is handled by whichever store app is installed; if none is,
                // startActivity throws ActivityNotFoundException, which is shown as a snackbar.
                Uri uri = Uri.parse("market://details?id=" + appEntry.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Snackbar.make(recyclerView, getString(R.string.no_installed_app_market), Snackbar.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_run_app:
                // Asks the package manager for the app's launch intent; any exception from
                // starting it is reported in a snackbar together with its message.
                Intent intent = getPackageManager().getLaunchIntentForPackage(appEntry.getPackageName());
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Snackbar.make(recyclerView, getString(R.string.run_app_failed) + ":" + e.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
        // Every item, handled or not, falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onClick(View view, final int position) {
        Snackbar.make(recyclerView, getString(R.string.do_you_want_to_copy), Snackbar.LENGTH_SHORT).setAction(R.string.copy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPlus.putTextIntoClip(AppDetailActivity.this, infos.get(position).getItemValue());
            }
        }).show();
        return false;
    }

    @Override
    public boolean onLongClick(View view, int position) {
        return false;
    }

    /**
     * Confirmation gate for freeze and convert: only the positive button runs postRunnable, and it
     * runs on a new thread rather than the UI thread, so the runnable must post any view changes
     * back with runOnUiThread. The negative button only closes the dialog.
     */
    private void showUnrecoverableWarningDialog(final Runnable postRunnable) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setMessage(R.string.confirm_execute_unrecoverable_operation)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(postRunnable).start();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.openInSettings:
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + appEntry.getPackageName()));
                startActivity(intent);
                break;
            case R.id.uninstall:
                Uri packageUri = Uri.parse("package:" + appEntry.getPackageName());
                // ACTION_DELETE with a package URI opens the system uninstall prompt; since
                // startActivity is used, this activity gets no result back.
                intent = new Intent(Intent.ACTION_DELETE, packageUri);
                startActivity(intent);
                break;
            case R.id.freeze:
                showUnrecoverableWarningDialog(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the dialog's worker thread; the view refresh after it touches
                        // views, so it is posted with runOnUiThread.
                        AppPlus.switchAppStat(recyclerView, appEntry);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reports the change through AppPlus, then redraws the card and
                                // button labels from the same appEntry object.
                                AppPlus.notifyAppStatChanged(appEntry);
                                setupViewHolder(appEntry);
                            }
                        });

                    }
                });
                break;
            case R.id.convertApp:
                showUnrecoverableWarningDialog(new Runnable() {
                    @Override
                    public void run() {
                        // Same pattern as freeze: convert off the UI thread, then notify and
                        // redraw on it.
                        AppPlus.convertApp(recyclerView, appEntry);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppPlus.notifyAppStatChanged(appEntry);
                                setupViewHolder(appEntry);
                            }
                        });
                    }
                });
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fills the header card and sets both toggle button labels from the entry's current state;
     * called once in onCreate and again after each freeze or convert.
     */
    private void setupViewHolder(final AppEntry appEntry) {
        // Default label, replaced on the next line for system apps, so a repeat call always
        // follows the current isSystem value.
        convertAppButton.setText(R.string.convert_to_system_app);
        if (appEntry.isSystem())
            convertAppButton.setText(R.string.convert_to_user_app);
        viewHolder.appName.setText(appEntry.getAppName());
        viewHolder.appIcon.setImageBitmap(appEntry.getIcon());
        viewHolder.apkPlacement.setText(appEntry.getApkPlacement());
        // The shared row layout has a selection checkbox that this screen does not use.
        viewHolder.checkBox.setVisibility(View.GONE);

        // For version code 12 and name "1.2" this gives the version string resource followed by
        // "12  1.2", code first with two spaces between.
        String version = getString(R.string.version) + appEntry.getVersionCode() + "  " + appEntry.getVersionName();
        viewHolder.packageName.setText(appEntry.getPackageName());
        viewHolder.version.setText(version);

        // Frozen apps show an upper-cased frozen tag and an unfreeze label; otherwise the tag is
        // hidden and the button offers freezing.
        if (appEntry.isFrozen()) {
            String extraFlag = getString(R.string.text_tab_frozen).toUpperCase();
            viewHolder.appExtraFlag.setText(extraFlag);
            viewHolder.appExtraFlag.setVisibility(View.VISIBLE);
            freezeAppButton.setText(R.string.unfreeze_app);
        } else {
            viewHolder.appExtraFlag.setVisibility(View.GONE);
            freezeAppButton.setText(R.string.freeze_app);
        }
    }

}

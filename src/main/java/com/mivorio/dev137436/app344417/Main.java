/*
 * Shows section titles from one string array and, on a tap, takes the class name at the same
 * position in a parallel array, loads it by reflection under the app's package name, and either
 * starts it as an activity or calls its runIntent(Context). Any failure of that lookup or call is
 * logged and shown as a toast naming the section. As the root screen it shows a toolbar and never
 * an Up arrow.
 */
package com.mivorio.dev137436.app344417;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The launcher: lists activity_000_titles and opens the matching activity_000_classes entry, an
 * activity, or a class whose runIntent(Context) does the work (the store links).
 */
public class Main extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes both arrays, so titles and classes must list the same sections in the
        // same order.
        String name = getResources().getStringArray(R.array.activity_000_classes)[position];
        try {
            // The prefix is the runtime package name from getPackageName(), so a name X loads that
            // package followed by ".X".
            Class<?> entry = Class.forName(getPackageName() + "." + name);
            if (Activity.class.isAssignableFrom(entry)) {
                NavigationHandler.navigateTo(this, new Intent(this, entry));
            } else {
                // A non-activity entry needs a public no-argument constructor and a public
                // runIntent(Context); a new instance is made on every tap.
                entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), this);
            }
        } catch (Exception e) {
            // A section not in this build, or not declared in the manifest.
            Log.w("Main", "Cannot open " + name, e);
            // Formats section_unavailable with the title of the tapped row.
            Toast.makeText(this, getString(R.string.section_unavailable, parent.getItemAtPosition(position)),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        // Together with isParentReachable returning false, this keeps MivorioActivity.onCreate
        // from showing Up here.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Main";
    }
}

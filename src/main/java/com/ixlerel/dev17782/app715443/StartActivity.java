/*
 * Shows the start screen as a plain list and routes taps on it. The two string arrays are read in
 * parallel: the title at a position in start_section_titles belongs to the class name at the same
 * position in start_section_classes. Both arrays must therefore keep the same length and order.
 * The other overrides fix how the shared base activity treats this screen: the toolbar is on,
 * there is no custom window colour, it is not a detail screen and it has no parent to go up to.
 */
package com.ixlerel.dev17782.app715443;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: the app's sections by their titles (R.array.start_section_titles); a tap opens the section's
 * screen (R.array.start_section_classes), or runs the email action.
 */
public class StartActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Start";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The start screen is the top.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.start_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar title is the app name, the same text getActivityTitleForAnalytics reports.
        setToolbarTitle(R.string.app_name);
        ListView sections = (ListView) findViewById(R.id.sections);
        sections.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.start_section_titles)));
        sections.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The array is read again on every tap; a position past its end throws
        // ArrayIndexOutOfBoundsException.
        String className = getResources().getStringArray(R.array.start_section_classes)[position];
        // The email entry is not a screen. It runs as an action on this activity, and no activity
        // is started for it.
        if (className.equals(Email_1589317985_7d56783fcb.class.getName())) {
            new Email_1589317985_7d56783fcb().runIntent(this);
            return;
        }
        try {
            // The class is loaded from its name in the resource. asSubclass throws
            // ClassCastException when the named class is not an Activity.
            startActivity(new Intent(this, Class.forName(className).asSubclass(Activity.class)));
        } catch (ClassNotFoundException e) {
            // A name in the array with no matching class makes the tap crash with an
            // IllegalStateException instead of being ignored.
            throw new IllegalStateException("Section screen missing: " + className, e);
        }
    }
}

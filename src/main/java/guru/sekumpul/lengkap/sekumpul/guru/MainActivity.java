/*
 * Shows each class named in R.array.launcher_entries as one row of a ListView and opens the class
 * whose row is tapped. Row text and target class share an array index, so entries and titles must
 * stay aligned. The ListView is created in setContentView and filled in onCreate. The other
 * overrides describe a top-level screen that has a toolbar and no parents.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the screens and store links of R.array.launcher_entries by their
 * "<Class>_activity_title" strings and opens the one tapped. A store link is run by its runIntent.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    private ListView list;
    private String[] entries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entries = getResources().getStringArray(R.array.launcher_entries);
        String[] titles = new String[entries.length];
        // Each title comes from the simple class name, so an entry such as "x.y.NewsActivity"
        // needs a string resource named NewsActivity_activity_title.
        for (int i = 0; i < entries.length; i++)
            titles[i] = getString(getResources().getIdentifier(
                    entries[i].substring(entries[i].lastIndexOf('.') + 1) + "_activity_title", "string", getPackageName()));
        // list is assigned only in setContentView(), so that method must have run before this line
        // or list is still null.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Class<?> entry = Class.forName(entries[position]);
            if (Activity.class.isAssignableFrom(entry))
                startActivity(new Intent(this, entry));
            else
                entry.getMethod("runIntent", Context.class).invoke(entry.getDeclaredConstructor().newInstance(), this);
        } catch (ReflectiveOperationException e) {
            // This exception is thrown when the class, its no-argument constructor or its
            // runIntent(Context) method is missing, or when runIntent itself throws.
            throw new IllegalStateException("launcher entry " + entries[position], e);
        }
    }

    @Override
    protected void setContentView() {
        list = new ListView(this);
        setContentView(list);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }
}

/*
 * Builds a plain ListView in code, with one row per class name in R.array.activity_000_classes.
 * Each row is titled through ActivityUtils. A tap starts the class at that row by its full name.
 */
package com.mivorio.dev455392.app1067059;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the pages of R.array.activity_000_classes by their titles and opens the one tapped.
 */
public class LauncherActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Declared final so the click listener can index it. The titles array is filled in the
        // same order, so a row position maps straight to its class name.
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++)
            titles[i] = ActivityUtils.getActivityName(this, ActivityUtils.getActivityId(this, classNames[i]));

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // setClassName needs the full class name from the array. A name that is not a
                // declared activity makes startActivity throw.
                startActivity(new Intent().setClassName(LauncherActivity.this, classNames[position]));
            }
        });
        setContentView(list);
    }
}

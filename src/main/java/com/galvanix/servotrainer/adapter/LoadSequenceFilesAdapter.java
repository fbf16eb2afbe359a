/*
 * Shows the name of each saved sequence file as a list row. The File array goes to ArrayAdapter
 * for the row count and is kept here for getView, which inflates a new row on each call.
 */
package com.galvanix.servotrainer.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvanix.domotics.R;

import java.io.File;

/**
 * This custom adapter shows the name of every saved sequence file in a list.
 */
public class LoadSequenceFilesAdapter extends ArrayAdapter {

    // Vars
    private Context context;
    private File[] files;
    private int resourceId;

    // Constructor
    public LoadSequenceFilesAdapter(Context context, int resource, File[] files) {
        super(context, resource, files);
        this.context = context;
        this.resourceId = resource;
        this.files = files;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // As in the device list, the context must be an Activity or this cast throws.
        LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
        View view = layoutInflater.inflate(resourceId, parent, false);

        TextView tvFileName = (TextView) view.findViewById(R.id.tv_sequence_filename_saved);
        // Logs true when the inflated layout has no filename view, in which case the next line
        // throws NullPointerException.
        Log.d("TAG, ***", String.valueOf(tvFileName == null));
        // File.getName gives only the last path segment, not the directory.
        tvFileName.setText(files[position].getName());

        return view;
    }
}

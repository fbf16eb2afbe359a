/*
 * Shows each discovered device as a list row with its name and MAC address. The constructor gives
 * the array to ArrayAdapter, which supplies the row count, and keeps its own reference for
 * getView, which builds a fresh row from the given layout on each call.
 */
package com.galvanix.servotrainer.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvanix.domotics.R;
import com.galvanix.servotrainer.domain.Device;

/**
 * This custom adapter shows the name and MAC address of every discovered device in a list.
 */
public class DiscoverDeviceAdapter extends ArrayAdapter {

    // Vars
    private Context context;
    private Device[] deviceArray;
    private int resourceId;

    // Constructor
    public DiscoverDeviceAdapter(Context context, int resource, Device[] deviceArray) {
        super(context, resource, deviceArray);
        this.context = context;
        this.resourceId = resource;
        this.deviceArray = deviceArray;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The context must be an Activity because it is cast to one to get its inflater; any other
        // Context throws ClassCastException.
        LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
        // convertView is not reused, so each call inflates a new row; passing false leaves the row
        // unattached so the list can add it itself.
        View view = layoutInflater.inflate(resourceId, parent, false);

        // Set the device name
        TextView tvDeviceName = (TextView) view.findViewById(R.id.tv_device_name);
        tvDeviceName.setText(deviceArray[position].getName());

        // Set the MAC adress
        TextView tvMacAdress = (TextView) view.findViewById(R.id.tv_mac_adress);
        tvMacAdress.setText(deviceArray[position].getMacAddress());

        return view;
    }
}

/*
 * Shows discovered MonDevice entries in a list, one row per device with its address and a saved
 * name. Each added device re-sorts the list so devices without a port stay on top, ordered by
 * signal strength. getView looks up the display name from shared preferences by address on every
 * bind.
 */
package com.valnolix.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valnolix.R;
import com.valnolix.core.BluetoothApplication;
import com.valnolix.network.model.MonDevice;

import java.util.Comparator;
import java.util.List;

public class DeviceAdapter extends ArrayAdapter<MonDevice> {
    private LayoutInflater layoutInflater;
    private BluetoothApplication application;

    private MonDeviceComparator comparator;

    public DeviceAdapter(Context context, List<MonDevice> objects) {
        super(context, R.layout.item_scanning_devices, objects);
        this.layoutInflater = LayoutInflater.from(context);
        // The application context must be a BluetoothApplication, or this cast throws
        // ClassCastException; it supplies the name store and the fallback string.
        this.application = (BluetoothApplication) context.getApplicationContext();
        this.comparator = new MonDeviceComparator();
    }

    @Override
    public void add(MonDevice object) {
        // Auto-notify is off so that add and sort do not each refresh the list; a single
        // notifyDataSetChanged follows once the order is settled.
        setNotifyOnChange(false);
        super.add(object);
        sort(comparator);
        setNotifyOnChange(true);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = layoutInflater.inflate(R.layout.item_scanning_devices, parent, false);
            viewHolder.address = (TextView) convertView.findViewById(R.id.device_address);
            viewHolder.name = (TextView) convertView.findViewById(R.id.device_name);


            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        MonDevice device = getItem(position);
        String deviceAddress = device.getAddress();

        // Null means no name was saved for this address, and the row falls back to the new_device
        // string.
        String deviceName = application.getSharedPreferencesHelper().getName(deviceAddress);

        viewHolder.address.setText(deviceAddress);
        viewHolder.name.setText(deviceName != null ? deviceName : application.getString(R.string.new_device));

        return convertView;
    }

    static class ViewHolder {

        TextView address;
        TextView name;

    }


    // Devices without an IP port come first, stronger signal first among them
    private static final class MonDeviceComparator implements Comparator<MonDevice> {
        @Override
        public int compare(MonDevice lhs, MonDevice rhs) {
            if (lhs.getIpPort() == 0) {
                if (rhs.getIpPort() != 0) {
                    return -1;
                } else {
                    return Integer.compare(rhs.getRssi(), lhs.getRssi());
                }
            } else {
                // Two devices that both have ports compare as equal, so the stable list sort keeps
                // their relative order. Example: port 0 at -40, port 0 at -70 and port 8080 sort
                // in that order.
                return rhs.getIpPort() == 0 ? 1 : 0;
            }
        }
    }
}

package com.garrilin.mnk.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;

/**
 * Bluetooth devices of BluetoothActivity: name and address, with the selected one checked. The
 * list is the activity's own, refreshed there with notifyDataSetChanged.
 */
public class BluetoothDeviceAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List list;
    private BluetoothDevice selectedDevice;

    public BluetoothDeviceAdapter(Context context, List devices) {
        this.inflater = LayoutInflater.from(context);
        this.list = devices;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public BluetoothDevice getSelectedDevice() {
        return selectedDevice;
    }

    /**
     * Selects the given device (an item of the list); anything else clears the selection.
     */
    public void selectDevice(Object device) {
        selectedDevice = device instanceof BluetoothDevice ? (BluetoothDevice) device : null;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_bluetooth_device, parent, false);
            holder = new ViewHolder();
            holder.tv_name = convertView.findViewById(R.id.tv_name);
            holder.address = convertView.findViewById(R.id.address);
            holder.item_select = convertView.findViewById(R.id.item_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BluetoothDevice device = (BluetoothDevice) list.get(position);
        String name = null;
        try {
            name = device.getName();
        } catch (SecurityException e) {
            // BLUETOOTH_CONNECT not granted: only the address is shown.
        }
        holder.tv_name.setText(name == null || name.isEmpty() ? "--" : name);
        holder.address.setText(device.getAddress());
        holder.item_select.setChecked(device.equals(selectedDevice));
        return convertView;
    }

    static class ViewHolder {
        TextView tv_name;
        TextView address;
        RadioButton item_select;
    }
}

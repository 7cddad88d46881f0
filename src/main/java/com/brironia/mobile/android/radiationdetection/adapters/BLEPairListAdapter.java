/*
 * Lists nearby Bluetooth devices in a RecyclerView, one row per device, and passes a tapped device
 * to the presenter to connect. Rows come from two paths: addListData replaces the whole list, and
 * addSingleData adds one device at a time. Each row stores its device as the view tag, so the
 * click handler reads the device from the view and not from a position.
 */
package com.brironia.mobile.android.radiationdetection.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.presenters.BLEPairListPresenter;

import java.util.ArrayList;

public class BLEPairListAdapter extends RecyclerView.Adapter<BLEPairListAdapter.MyViewHolder> {
    Context context;
    BLEPairListPresenter presenter;
    /**
     * Backing list for the rows. It is created here and afterwards only cleared or appended to,
     * never reassigned.
     */
    ArrayList<BluetoothDevice> scanResultArrayList = new ArrayList<BluetoothDevice>();

    public BLEPairListAdapter(Context ctx, BLEPairListPresenter presenter)
    {
        context = ctx;
        this.presenter = presenter;
    }

    /**
     * Replaces every row with the caller's devices. Unlike addSingleData, it keeps duplicates and
     * unnamed devices if the caller passes them.
     */
    public void addListData(ArrayList<BluetoothDevice> _arrayList)
    {
        scanResultArrayList.clear();
        scanResultArrayList.addAll(_arrayList);

        this.notifyDataSetChanged();
    }

    /**
     * Appends a device only when equals() finds no match already in the list and its name is
     * non-null and non-empty. For example, a device reported twice by a scan appears once, and a
     * device with a null name never appears.
     */
    public void addSingleData(BluetoothDevice result)
    {
        if(!scanResultArrayList.contains(result))
        {
            if (result.getName() != null && result.getName().length() > 0)
            {
                scanResultArrayList.add(result);
                this.notifyDataSetChanged();
            }
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.ble_list_cell, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
            if(scanResultArrayList != null)
            {
                BluetoothDevice device = scanResultArrayList.get(position);
                if(device != null)
                {
                    String deviceName = device.getName();
                    // The device is stored on the row so the listener reads whichever device the
                    // recycled row currently shows.
                    holder.cellLayout.setTag(device);
                    holder.title.setText(deviceName);
                    holder.cellLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BluetoothDevice pairdeviceResult = (BluetoothDevice) view.getTag();
                            presenter.connectWithDevice(pairdeviceResult);
                        }
                    });
                }
            }
    }

    @Override
    public int getItemCount() {
        // Returns 0 for an empty list as well as for a null one.
        if(scanResultArrayList != null && scanResultArrayList.size()>0)
        {
            return scanResultArrayList.size();
        }
        return 0;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        RelativeLayout cellLayout;

        public MyViewHolder(View itemView) {
            super(itemView);
            cellLayout = itemView.findViewById(R.id.cellid);
            title = itemView.findViewById(R.id.bledevice);
        }
    }
}

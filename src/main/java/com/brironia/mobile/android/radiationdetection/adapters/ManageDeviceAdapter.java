/*
 * Shows a list of device maps, read by the keys "device" and "address", in a RecyclerView. The row
 * whose address matches the stored "peripheraladdress" preference gets a tick and a connected or
 * not-connected status. In selection mode, tapping a row toggles it in a delete list instead of
 * connecting. addListData replaces the rows, selectionEnabled switches modes, and getDeleteList
 * hands the marked maps to the caller. Each toggle reports the mark count to the host Handler
 * through enableDeleteIcon.
 */
package com.brironia.mobile.android.radiationdetection.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.bluetooth.BluetoothConnectionManager;
import com.brironia.mobile.android.radiationdetection.presenters.ManageDevicePresenter;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ManageDeviceAdapter extends RecyclerView.Adapter<ManageDeviceAdapter.MyViewHolder> {


    /**
     * Used to inflate rows, read strings and drawables, and obtain the BluetoothConnectionManager
     * instance.
     */
    Context mContext;
    CustomSharedPreference customSharedPreference;
    /**
     * Read both while binding and inside the click listener at tap time, so a tap follows the
     * current mode rather than the mode in force when the row was bound.
     */
    private boolean editEnabled=false;
    ManageDevicePresenter mPresenter;

    List<HashMap<String,String>> devicelist=new ArrayList<>();
    /**
     * Membership is tested with contains, which uses HashMap equality, so two maps with identical
     * key-value pairs count as the same marked entry.
     */
    List<HashMap<String,String>> deleteEventList=new ArrayList<>();

    /**
     * Receives EVENTS_MARKED with the count in obj, or EVENTS_UNMARKED.
     */
    private Handler handler;
    //Message codes
    public static final int EVENTS_MARKED =101;
    public static final int EVENTS_UNMARKED =111;


    public ManageDeviceAdapter(Context context, ManageDevicePresenter presenter, Handler mHandler){
        this.mContext=context;
        mPresenter=presenter;
        customSharedPreference=CustomSharedPreference.getInstance();
        handler=mHandler;
    }

    /**
     * Copies the given maps into devicelist; a null argument leaves the list empty. Marks in
     * deleteEventList are kept, so a new map equal to a marked one shows as checked.
     */
    public void addListData(List<HashMap<String,String>> listofDevice){

        devicelist.clear();
       if(listofDevice!=null){
           devicelist.addAll(listofDevice);
       }
        notifyDataSetChanged();
    }

    /**
     * Entering selection mode keeps existing marks; leaving it clears them. No message is sent to
     * the handler here.
     */
    public void selectionEnabled(boolean enable){
        editEnabled=enable;
        if(!enable) {
            deleteEventList.clear();
        }
        notifyDataSetChanged();

    }

    /**
     * Returns the adapter's own list, so changes made by the caller change which rows show as
     * checked.
     */
    public List<HashMap<String,String>> getDeleteList(){
       return  deleteEventList;

    }




    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(mContext).inflate(R.layout.manage_device_cell,parent,false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        if(devicelist!=null) {
            HashMap<String,String> deviceInfo=devicelist.get(position);

            if(deviceInfo!=null){
                String deviceName = deviceInfo.get("device");
                String address = deviceInfo.get("address");
                // The map is stored as the tag so the click listener reads the row's current data
                // at tap time instead of capturing a position.
                holder.cellLayout.setTag(deviceInfo);
                holder.name.setText(deviceName);
                // The comparison ignores case, and only a row matching the stored address can show
                // "connected".
                if (address.equalsIgnoreCase(customSharedPreference.getStringFromPref("peripheraladdress"))) {
                    if(BluetoothConnectionManager.getInstance(mContext).isDeviceConnected()) {
                        holder.status.setText(mContext.getString(R.string.connected));
                    }else{
                        holder.status.setText(mContext.getString(R.string.notconnected));
                    }
                    Drawable tick = mContext.getDrawable(R.drawable.blue);
                    holder.tick.setImageDrawable(tick);
                } else{
                    holder.status.setText(mContext.getString(R.string.notconnected));
                    holder.tick.setImageDrawable(null);
            }
                // Holders are recycled, so the checkbox state is rebuilt from deleteEventList on
                // every bind.
                holder.checkBox.setTag(deviceInfo);
                if(!deleteEventList.contains(deviceInfo)){
                    holder.checkBox.setChecked(false);
                }else {
                    holder.checkBox.setChecked(true);
                }
            // INVISIBLE keeps the tick's space in the layout during selection, while the status
            // text is removed entirely.
            if (editEnabled) {

                holder.checkBox.setVisibility(View.VISIBLE);
                holder.status.setVisibility(View.GONE);
                holder.tick.setVisibility(View.INVISIBLE);
            } else {
                holder.tick.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
                holder.status.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(false);


            }

            holder.cellLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String,String> hashMap = (HashMap<String,String>) v.getTag();
                    if (!editEnabled) {

                        String address = hashMap.get("address");
                        String deviceName = hashMap.get("device");

                        // Tapping the stored device while it is connected only disconnects it. Any
                        // other tap disconnects, connects to the tapped address, and stores its
                        // name and address. The full refresh then redraws every row's tick and
                        // status from the stored preference.
                        if (address.equalsIgnoreCase(customSharedPreference.getStringFromPref("peripheraladdress"))
                                && BluetoothConnectionManager.getInstance(mContext).isDeviceConnected()) {
                            BluetoothConnectionManager.getInstance(mContext).disconnect();
                        } else {
                            BluetoothConnectionManager.getInstance(mContext).disconnect();
                            BluetoothConnectionManager.getInstance(mContext).connectDevice(address);
                            BluetoothConnectionManager.getInstance(mContext).storeDeviceinSP(deviceName, address);
                        }
                        Drawable tick = mContext.getDrawable(R.drawable.blue);
                        holder.tick.setImageDrawable(tick);
                        notifyDataSetChanged();
                    }else {

                        // The checkbox and the list are toggled together, then the new count is
                        // reported; for example, a second mark sends EVENTS_MARKED with obj 2.
                        if(deleteEventList.contains(hashMap)){
                            holder.checkBox.setChecked(false);
                            deleteEventList.remove(hashMap);
                        }else {
                            holder.checkBox.setChecked(true);
                            deleteEventList.add(hashMap);
                        }
                        enableDeleteIcon();

                    }

                }

            });

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                }
            });

            }
        }
    }

    /**
     * A non-empty list sends what=101 with the size boxed in obj; an empty list sends the bare
     * code 111.
     */
    public void enableDeleteIcon(){
        if(deleteEventList.size()>0) {
            Message message=new Message();
            message.what=EVENTS_MARKED;
            message.obj=deleteEventList.size();
            handler.sendMessage(message);
        }
        else{
             //remove delete icon
            handler.sendEmptyMessage(EVENTS_UNMARKED);
        }
    }

    @Override
    public int getItemCount() {

        if(devicelist==null||devicelist.size()<=0){return 0;}
        return devicelist.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout cellLayout;
        TextView name;
        TextView status;
        ImageView tick;
        CheckBox checkBox;

        public MyViewHolder(View itemView) {
            super(itemView);
            cellLayout=itemView.findViewById(R.id.cellid);
            name=itemView.findViewById(R.id.bledevice);
            status=itemView.findViewById(R.id.status);
            tick=itemView.findViewById(R.id.tickimage);
           checkBox=itemView.findViewById(R.id.checkbox);
            // The checkbox cannot take taps itself, so its state changes only through the row
            // click code and binding.
            checkBox.setClickable(false);
        }
    }
}

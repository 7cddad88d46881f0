/*
 * Shows spectrum summaries, each as a three-digit index, a time, and a day header (Today,
 * Yesterday or the date) shown only on the first row of each day, with background spectra marked.
 * setSpectraList swaps the list in and resets the memory of where each day header was placed. In
 * selection mode, row taps toggle items into a share list, and enableShareIcon reports the count
 * to the host Handler as SPECTRA_MARKED or SPECTRA_UNMARKED. selectionEnabled switches the mode
 * and clears the selection when leaving it.
 */
package com.brironia.mobile.android.radiationdetection.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.Utils.SharedFunctions;
import com.brironia.mobile.android.radiationdetection.Utils.SpectraManager.SpectrumQuickInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SpectraListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    Context context;
    List<SpectrumQuickInfo> spectraList=new ArrayList<>();
    /**
     * Maps each day label to the position of the first row bound with that label; only that
     * position shows the header.
     */
    HashMap<String,Integer> occurredTime=new HashMap<>();
    ArrayList<SpectrumQuickInfo> shareSpectralist=new ArrayList<>();
    private boolean selectionEnabled=false;
    private Handler handler;

    //Message Codes
    public static final int SPECTRA_MARKED =1011;
    public static final int SPECTRA_UNMARKED =1111;

    /**
     * Fixed when the adapter is built, so "Today" and "Yesterday" are relative to that moment, not
     * to bind time.
     */
    Date currentDate;


    public SpectraListAdapter(Context mcontext, Handler mHandler){
        this.context=mcontext;
        currentDate = Calendar.getInstance().getTime();
        handler=mHandler;
    }

    /**
     * The default type makes every row one view type, which is why binding can cast every holder
     * to ReadingViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return spectraList.size();
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public ArrayList<SpectrumQuickInfo> getSelectedEvents(){
        return shareSpectralist;
    }

    /**
     * occurredTime is left as is here; only setSpectraList clears it.
     */
    public void clearList(){
        spectraList.clear();
        shareSpectralist.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        if(spectraList!=null){
            SpectrumQuickInfo spectrumQuickInfo = spectraList.get(position);

            final ReadingViewHolder mholder=(ReadingViewHolder) holder;


            mholder.checkBox.setTag(spectrumQuickInfo);
            // Check state is rebuilt from shareSpectralist because holders are recycled.
            if(!shareSpectralist.contains(spectrumQuickInfo)){
                mholder.checkBox.setChecked(false);
            }else {
                mholder.checkBox.setChecked(true);
            }

            if(spectrumQuickInfo.isBackground()){
                mholder.inbg.setVisibility(View.VISIBLE);
            }else {
                mholder.inbg.setVisibility(View.GONE);
            }

            if(selectionEnabled){
                mholder.checkBox.setVisibility(View.VISIBLE);
            }else {
                mholder.checkBox.setVisibility(View.GONE);
                mholder.checkBox.setChecked(false);
            }
            mholder.cellLayout.setTag(spectrumQuickInfo);
            // Indexes are padded to three digits: 7 gives "007", 42 gives "042", 123 stays "123".
            // Values of 1000 or more show all their digits, and zero or negative values show
            // "000".
            StringBuilder indexString= new StringBuilder("");
            if(spectrumQuickInfo.getIndex()>0){
                if(spectrumQuickInfo.getIndex()<10){
                    indexString.append("00");

                }else if(spectrumQuickInfo.getIndex()<100){
                    indexString.append("0");
                }
                indexString.append(spectrumQuickInfo.getIndex());
                mholder.primaryDisplay.setText(""+indexString.toString());
            }else {
                mholder.primaryDisplay.setText("000");
            }


            // Outside selection mode a tap does nothing.
            mholder.cellLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpectrumQuickInfo spectrumQuickInfo = (SpectrumQuickInfo) v.getTag();
                    if(selectionEnabled){
                        if(shareSpectralist.contains(spectrumQuickInfo)){
                            mholder.checkBox.setChecked(false);
                            shareSpectralist.remove(spectrumQuickInfo);
                        }else {
                            mholder.checkBox.setChecked(true);
                            shareSpectralist.add(spectrumQuickInfo);

                        }
                        enableShareIcon();
                    }

                }

            });

            setDateAndTime(spectrumQuickInfo,mholder,position);


        }

    }

    /**
     * The date is formatted as "dd MMMM yyyy-HH:mm:ss" and split on the hyphen, so part 0 is the
     * day text and part 1 is the time. This relies on the formatted day text holding no hyphen.
     */
    private void setDateAndTime(SpectrumQuickInfo spectrumQuickInfo,ReadingViewHolder mholder,int position){

        Date nDate =spectrumQuickInfo.getDate();
        boolean isEqualDate=SharedFunctions.isSameDate(nDate ,currentDate);
        String[] date = SharedFunctions.getDate(nDate.getTime(),"dd MMMM yyyy-HH:mm:ss").split("-");

        mholder.time.setText(""+date[1]);
        if(isEqualDate) {
            mholder.daytext.setText("Today");
        }else {
            if(SharedFunctions.isYesterday(nDate,currentDate)){
                mholder.daytext.setText("Yesterday");
            }else{
                mholder.daytext.setText(""+date[0]);
            }

        }
        // The day header is only shown on the first row of each day
        if (!occurredTime.containsKey(mholder.daytext.getText().toString())) {
            mholder.daytext.setVisibility(View.VISIBLE);
            occurredTime.put(mholder.daytext.getText().toString(), position);

        } else {
            // The stored Integer is unboxed for the comparison, so the header row keeps its header
            // when it is rebound at the same position.
            if (occurredTime.get(mholder.daytext.getText().toString()) == position) {
                mholder.daytext.setVisibility(View.VISIBLE);
            }else {
                mholder.daytext.setVisibility(View.GONE);
            }
        }

    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(context).inflate(R.layout.spectra_cell,parent,false);

        return new ReadingViewHolder(view);
    }


    /**
     * Keeps the caller's list itself rather than a copy, and leaves shareSpectralist untouched.
     * Clearing occurredTime lets day headers be placed again for the new rows.
     */
    public void setSpectraList(List<SpectrumQuickInfo> spectrumQuickInfoList){
        occurredTime.clear();
        spectraList=spectrumQuickInfoList;
        notifyDataSetChanged();
    }


    public static class ReadingViewHolder extends RecyclerView.ViewHolder{
        RelativeLayout cellLayout;
        TextView time,primaryDisplay,inbg,daytext;
        CheckBox checkBox;

        public ReadingViewHolder(View itemView) {
            super(itemView);
            cellLayout=itemView.findViewById(R.id.celllayout);
            time=itemView.findViewById(R.id.time);
            primaryDisplay=itemView.findViewById(R.id.primarydisplay);
            inbg=itemView.findViewById(R.id.inbg);
            daytext=itemView.findViewById(R.id.daytext);
            checkBox=itemView.findViewById(R.id.checkbox);
            checkBox.setClickable(false);

        }

    }

    /**
     * A non-empty selection sends what=1011 with the size in obj, for example 2 for two marked
     * spectra; an empty one sends 1111.
     */
    public void enableShareIcon(){
        if(shareSpectralist.size()>0) {
            Message message=new Message();
            message.what=SPECTRA_MARKED;
            message.obj=shareSpectralist.size();
            handler.sendMessage(message);
        }
        else{
            //hideshareIcon
            handler.sendEmptyMessage(SPECTRA_UNMARKED);
        }
    }


   /**
    * Leaving selection mode drops all marks; entering it keeps them. Binding also hides and
    * unchecks boxes when the mode is off.
    */
   public void selectionEnabled(boolean enable){
        selectionEnabled=enable;
        if(!enable) {
            shareSpectralist.clear();
        }
        notifyDataSetChanged();

   }

}

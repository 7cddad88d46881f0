/*
 * Shows logged events in a RecyclerView. Each event is a string map carrying a timestamp, dose and
 * count readings, alarm lists, an HDRD flag and a location. Binding builds a "dose | count" line,
 * an HTML alarm summary and a day heading. The heading appears only on the position that first
 * claims that day in occurredTime, and setEventData resets those claims. Tapping a row opens
 * EventDetailFragment with the event; in selection mode it instead toggles the event in
 * selectedEventlist and reports the count to the handler.
 */
package com.brironia.mobile.android.radiationdetection.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.Utils.CustomFragmentManager;
import com.brironia.mobile.android.radiationdetection.Utils.SharedFunctions;
import com.brironia.mobile.android.radiationdetection.fragments.EventDetailFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EventLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<HashMap<String,String>> eventData;
    private Context context;
    private boolean selectionEnabled = false;
    private ArrayList<HashMap<String,String>> selectedEventlist;
    private Date currentDate;
    private Handler handler;
    /**
     * EVENTS_MARKED carries the selection size in msg.obj, and EVENTS_UNMARKED is sent as an empty
     * message.
     */
    public static final int EVENTS_MARKED = 101;
    public static final int EVENTS_UNMARKED = 111;

    /**
     * Maps a day label ("Today", "Yesterday" or a yyyy-MM-dd date) to the position that owns its
     * heading, so a day's heading stays on one row when rows rebind.
     */
    private HashMap<String,Integer> occurredTime = new HashMap<>();


    public EventLogAdapter(Context ctx,Handler handler)
    {
        eventData = new ArrayList<HashMap<String,String>>();
        selectedEventlist = new ArrayList<>();
        context = ctx;
        currentDate = Calendar.getInstance().getTime();
        this.handler = handler;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return eventData.size();
    }

    /**
     * Returns the live selection list itself, so the caller sees later toggles, and the clear when
     * selection mode is turned off.
     */
    public ArrayList<HashMap<String, String>> getSelectedEvents()
    {

        return selectedEventlist;
    }

    private void hideShowHDRDBadge(HashMap<String,String> event, ReadingViewHolder viewHolder){

        // The event must carry an hdrd_active key. Only the exact lowercase string "true" shows
        // the badge; any other value hides it with INVISIBLE.
        if(Boolean.valueOf(event.get("hdrd_active").equals("true")) == true){
            viewHolder.hdrdBadge.setVisibility(View.VISIBLE);
        }else {
            viewHolder.hdrdBadge.setVisibility(View.INVISIBLE);

        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(eventData !=null) {
            HashMap<String,String> hashData = eventData.get(position);
            ReadingViewHolder viewHolder = (ReadingViewHolder) holder;
            StringBuilder stringBuilder = new StringBuilder("");
            hideShowHDRDBadge(hashData, viewHolder);
                // Must run before setDateAndTime, which reads the timetxt key that this call
                // writes into the same map.
                hashData = populateTimeTxtField(hashData, position);

                    try {

                        // Any parse or formatting failure falls back to the stored value and unit
                        // text; for example, a non-numeric dose rate is shown exactly as stored.
                        Object[] primaryValObj = SharedFunctions.getReadingAndUnit("Dose Rate",Float.parseFloat(hashData.get("doseratevalue")),hashData.get("doserateunit"));

                        stringBuilder.append(primaryValObj[0]+"");
                        stringBuilder.append(" "+primaryValObj[1]);
                    } catch (Exception e) {
                        // value is not a number: show the raw value and unit
                        stringBuilder.append(hashData.get("doseratevalue"));
                        stringBuilder.append(" "+hashData.get("doserateunit"));
                    }

                    // The dose part and the count part are always joined by this separator,
                    // including when one of them falls back to raw text.
                    stringBuilder.append(" | ");
                    try{
                        if(hashData.get("hdrd_active").equals("true")){
                            stringBuilder.append("---");
                            }else {

                            Object[] secondaryValObj = SharedFunctions.getReadingAndUnit("Count Rate",Float.parseFloat(hashData.get("countratevalue")),hashData.get("countrateunit"));
                            stringBuilder.append(secondaryValObj[0]+"");
                            stringBuilder.append(" "+secondaryValObj[1]);

                        }
                    }catch(Exception e){
                        stringBuilder.append(hashData.get("countratevalue"));
                        stringBuilder.append(" "+hashData.get("countrateunit"));
                    }

                    //set event data as tag
                    viewHolder.checkBox.setTag(hashData);

                    // Membership uses HashMap equality, so a different map object with the same
                    // entries also counts as selected.
                    if(selectedEventlist.contains(hashData))
                    {
                        viewHolder.checkBox.setChecked(true);
                    }else
                    {
                        viewHolder.checkBox.setChecked(false);
                    }

                     String alarmText = getAlarmText(hashData);


                    // An empty alarm string means the event has no alarm block, and the view is
                    // removed with GONE.
                    if (StringUtils.isNotEmpty(alarmText)) {
                        viewHolder.alarmtxt.setVisibility(View.VISIBLE);
                        viewHolder.alarmtxt.setText(Html.fromHtml(alarmText), TextView.BufferType.SPANNABLE);
                    } else {
                        viewHolder.alarmtxt.setVisibility(View.GONE);
                    }

                    if(selectionEnabled) {
                        viewHolder.checkBox.setVisibility(View.VISIBLE);
                        viewHolder.arrowright.setVisibility(View.GONE);
                    }
                    else
                    {
                        viewHolder.checkBox.setVisibility(View.GONE);
                        viewHolder.arrowright.setVisibility(View.VISIBLE);
                        // Leaving selection mode also unticks the box; the selection list itself
                        // is emptied in selectionEnabled.
                        viewHolder.checkBox.setChecked(false);
                    }

                    // The location notice is shown only when latitude or longitude is missing or
                    // empty.
                    if(!StringUtils.isEmpty(hashData.get("latitude")) && !StringUtils.isEmpty(hashData.get("longitude")))
                    {
                        viewHolder.locationinfo.setVisibility(View.GONE);
                    }else
                    {
                        viewHolder.locationinfo.setVisibility(View.VISIBLE);
                    }

                    viewHolder.cellLayout.setTag(hashData);
                    viewHolder.primaryDisplay.setText(stringBuilder.toString());

                    // The listener reads the event from the view tag but updates the checkbox
                    // through the holder captured at this bind.
                    viewHolder.cellLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            HashMap<String,String> hashData = (HashMap<String,String>) view.getTag();
                            if(!selectionEnabled) {
                                EventDetailFragment eventDetailFragment = new EventDetailFragment();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("hashmap", hashData);
                                eventDetailFragment.setArguments(bundle);
                                CustomFragmentManager.getInstance().replaceFragment(eventDetailFragment, "EventDetailFragment", true, true);
                            }
                            else
                            {
                                // Toggles the event: a selected event is removed, otherwise it is
                                // added. For example, three taps on one row leave it selected.
                                // enableShareIcon then reports the new count.
                                if(selectedEventlist.contains(hashData))
                                {
                                    viewHolder.checkBox.setChecked(false);
                                    selectedEventlist.remove(hashData);
                                }else
                                {
                                    viewHolder.checkBox.setChecked(true);
                                    selectedEventlist.add(hashData);
                                }
                                enableShareIcon();
                            }
                        }
                    });

                    setDateAndTime(hashData,viewHolder,position);




        }
    }

    /**
     * Writes the row's day heading into the event's timetxt key and returns the same map. The
     * label is "Today" for the current date, then "Yesterday", otherwise the date part. A label
     * goes to a position only if no position owns it yet or this one already does. For example,
     * with two events from today at positions 0 and 1, binding 0 stores Today→0, and binding 1
     * then gets an empty heading.
     */
    private HashMap<String,String> populateTimeTxtField(HashMap<String,String> event,int position){

        String strTimeStamp = event.get("timestamp");
        Date recDate = new Date(Long.parseLong(strTimeStamp));
        // The current time is read on every bind, so "Today" and "Yesterday" are relative to when
        // the row is bound, not when the adapter was built.
        Date currentDate = Calendar.getInstance().getTime();


        boolean isTheSameDate = SharedFunctions.isSameDate(recDate,currentDate);
        // Splitting on the space yields the date at index 0 and the time at index 1, which relies
        // on the pattern having exactly that one space.
        String strDate = SharedFunctions.getDate(Long.parseLong(strTimeStamp),"yyyy-MM-dd HH:mm:ss");
        String[] dateSplit = strDate.split(" ");

        // Cleared first so that a row which does not own a heading shows none, even if the map
        // held one from an earlier bind.
        event.put("timetxt","");


        if(isTheSameDate){
            if(occurredTime.containsKey("Today") == false || occurredTime.get("Today") == position){
                event.put("timetxt","Today");
                occurredTime.put("Today",position);
            }
        } else if(SharedFunctions.isYesterday(recDate,currentDate)){
            if(occurredTime.containsKey("Yesterday") == false || occurredTime.get("Yesterday") == position) {
                event.put("timetxt","Yesterday");
                occurredTime.put("Yesterday",position);

            }
        } else if(occurredTime.containsKey(""+dateSplit[0]) == false || occurredTime.get(""+dateSplit[0]) == position)  {
            event.put("timetxt",""+dateSplit[0]);
            occurredTime.put(""+dateSplit[0],position);

        }
        return event;
    }
    /**
     * Every row shows its time-of-day part. The day heading is shown only when
     * populateTimeTxtField stored a non-empty label; otherwise it is removed with GONE.
     */
    private void setDateAndTime(HashMap<String,String> event,ReadingViewHolder viewHolder,int position)
    {
        String strTimeStamp = event.get("timestamp");
        Date recDate = new Date(Long.parseLong(strTimeStamp));
        String strDate = SharedFunctions.getDate(Long.parseLong(strTimeStamp),"yyyy-MM-dd HH:mm:ss");
        String[] dateSplit = strDate.split(" ");


        viewHolder.time.setText(dateSplit[1]+"");

        String dateVal = event.get("timetxt");
        if(StringUtils.isNotEmpty(dateVal)) {
            viewHolder.daytext.setText(dateVal);
            viewHolder.daytext.setVisibility(View.VISIBLE);
        }else{
            viewHolder.daytext.setText("");
            viewHolder.daytext.setVisibility(View.GONE);
        }



    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        RecyclerView.ViewHolder holder = null;
            v = LayoutInflater.from(context).inflate(R.layout.eventlog_cell, parent, false);
            holder = new ReadingViewHolder(v);

        return holder;
    }


    /**
     * Clears heading ownership so that headings are reassigned from the new list's positions. The
     * list is kept by reference, not copied.
     */
    public void setEventData(final List<HashMap<String,String>> data)
    {
        occurredTime.clear();
        eventData = data;
        notifyDataSetChanged();
    }

    /**
     * Called after each toggle. A non-empty selection sends EVENTS_MARKED with the size as a boxed
     * Integer; an empty one sends EVENTS_UNMARKED.
     */
    public void enableShareIcon(){

        if(selectedEventlist.size()> 0)
        {
            Message msg = new Message();
            msg.what = EVENTS_MARKED;
            msg.obj = selectedEventlist.size();
            handler.sendMessage(msg);
        }
        else
        {
           handler.sendEmptyMessage(EVENTS_UNMARKED);
        }
    }

    /**
     * Turning selection off drops every selected event. In either mode, all rows rebind to show or
     * hide their checkboxes.
     */
    public void selectionEnabled(boolean enabled)
    {
        selectionEnabled = enabled;
        if(!enabled)
        {
            selectedEventlist.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Builds HTML that is empty unless hasalarm is "true". If justcleared is also "true", only the
     * green cleared line is produced. Otherwise it adds coloured lines for primary, neutron, nbr
     * and s alarms, then warnings, in that order. Primary alarms and warnings are split on "|"
     * into one line each, and backslashes are stripped. The literal text "null" counts as absent.
     * For example, primary_alarms "A|B" gives two red lines. If no group adds a line, the green
     * cleared line is used.
     */
    private String getAlarmText(HashMap<String,String> hashData){

        StringBuilder sb = new StringBuilder("");



        if(hashData.get("hasalarm") != null && hashData.get("hasalarm").equalsIgnoreCase("true")) {

            if(hashData.get("justcleared") != null && hashData.get("justcleared").equalsIgnoreCase("true")) {
                sb.append("<font color='#006600'>All alarms cleared</font> <br> ");

            }else{

                String primaryAlarmsList = hashData.get("primary_alarms");
                if(StringUtils.isNotEmpty(primaryAlarmsList) && !primaryAlarmsList.equalsIgnoreCase("null")) {
                    String[] list = primaryAlarmsList.split("\\|");
                    for (String str : list) {
                        sb.append("<font color='red'>" +str.replaceAll("\\\\","")+ "</font> <br> ");
                    }
                }


                String neutronAlarm = hashData.get("neutron_alarms");
                if(StringUtils.isNotEmpty(neutronAlarm) && !neutronAlarm.equalsIgnoreCase("null")) {
                    sb.append("<font color='#1e8ae7'>" + neutronAlarm.replaceAll("\\\\","") + "</font> <br> ");
                }

                String nbrAlarm = hashData.get("nbr_alarms");
                if(StringUtils.isNotEmpty(nbrAlarm) && !nbrAlarm.equalsIgnoreCase("null")) {
                    sb.append("<font color='red'>" + nbrAlarm.replaceAll("\\\\","") + "</font> <br> ");
                }

                String sAlarm = hashData.get("s_alarms");
                if(StringUtils.isNotEmpty(sAlarm) && !sAlarm.equalsIgnoreCase("null")) {
                    sb.append("<font color='red'>" + sAlarm.replaceAll("\\\\","") + "</font> <br> ");
                }

                String warnings = hashData.get("warnings");
                if(StringUtils.isNotEmpty(warnings) && !warnings.equalsIgnoreCase("null")) {
                    String[] list = warnings.split("\\|");
                    for (String str : list) {
                        sb.append("<font color='#FFA500'>" +str.replaceAll("\\\\","")+ "</font> <br> ");
                    }
                }

                if(StringUtils.isEmpty(sb)) {
                    sb.append("<font color='#006600'>All alarms cleared</font> <br> ");
                }
            }

        }
        return sb.toString();
    }


    public static class ReadingViewHolder extends RecyclerView.ViewHolder {
        TextView locationinfo,time,primaryDisplay,alarmtxt,daytext;
        RelativeLayout cellLayout;
        CheckBox checkBox;
        ImageView arrowright,hdrdBadge;
        public ReadingViewHolder(View itemView) {
            super(itemView);
            cellLayout = itemView.findViewById(R.id.celllayout);
            locationinfo = itemView.findViewById(R.id.locationinfo);
            time = itemView.findViewById(R.id.time);
            primaryDisplay = itemView.findViewById(R.id.primarydisplay);
            alarmtxt = itemView.findViewById(R.id.alarmdetails);
            daytext = itemView.findViewById(R.id.daytext);
            checkBox = itemView.findViewById(R.id.checkbox);
            arrowright = itemView.findViewById(R.id.arrowright);
            hdrdBadge = itemView.findViewById(R.id.hdrd_badge);

            // The checkbox is made non-clickable so it never toggles itself on touch; its state is
            // set only by binding and by the row's click handler.
            checkBox.setClickable(false);
        }
    }

}

/*
 * Lists events under section headers, with the last selected event pinned first under a "Last
 * event" header and the rest under "RadResponder events". addListData restores that event from
 * preferences, removes its namesake from the incoming list, and reports whether a selection
 * exists. A tap makes a row the current choice (eventshare), moves the tick and notifies the
 * handler. getSelectedEvent writes the choice back to the same preference keys that the next
 * addListData reads. Where the second header goes depends on flags set during binding and reset in
 * addListData.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.beans.EventsRadInfo;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RadresponderListAdapter extends RecyclerView.Adapter<RadresponderListAdapter.MyViewHolder> {


    private List<EventsRadInfo> eventslist=new ArrayList<>();
    Context mContext;
    /**
     * eventshare is the ticked choice; lastEvent is the event restored at the last addListData.
     * Both start as the same object until a tap replaces eventshare.
     */
    EventsRadInfo eventshare,lastEvent;
    /**
     * The first bound row that is not the last event gets the events header, and its position is
     * remembered so rebinding that position shows the header again. For example, with the last
     * event at 0, binding position 1 first records index 1, and later rows hide the header.
     */
    boolean eventtitledisplayed=false;
    int eventtitledisplayindex=0;
    private boolean editEnabled=false;
    CustomSharedPreference customSharedPreference;
    private Handler handler;
    //Messages
    public static final int EVENTS_MARKED =101;
    public static final int EVENTS_UNMARKED =111;


    public RadresponderListAdapter(Context context, Handler mHandler){
        this.mContext=context;
        customSharedPreference=CustomSharedPreference.getInstance();
        handler=mHandler;
    }

    /**
     * The title flag is reset so the header is placed again. The restored event goes to position
     * 0, and its duplicate by name is dropped from the incoming list, which is modified in place.
     */
    public void addListData(List<EventsRadInfo> listofEvents){

        eventslist.clear();
        eventtitledisplayed=false;

        EventsRadInfo emergencyEvent=getLastStoredSelectedEvent();
        lastEvent = emergencyEvent;
        eventshare =emergencyEvent;
        if(emergencyEvent!=null) {
            eventslist.add(emergencyEvent);
            listofEvents = removeLastEventFromList(listofEvents,lastEvent.getName());
        }
       if(listofEvents!=null){
           eventslist.addAll(listofEvents);
       }
        //Check if there is a last share event
        enableShareIcon();
        notifyDataSetChanged();
    }

    /**
     * Removes the first entry whose non-empty name matches, ignoring case. The break right after
     * remove stops iterating a list that was just changed. A null list returns null.
     */
    private List<EventsRadInfo> removeLastEventFromList(List<EventsRadInfo> listofEvents,String lastEventName){
        if(listofEvents==null){return null;}
        for(EventsRadInfo eventsRadInfo:listofEvents){
            String eventName=eventsRadInfo.getName();
            if(StringUtils.isNotEmpty(eventName)&&eventName.equalsIgnoreCase(lastEventName)){
                listofEvents.remove(eventsRadInfo);
                break;
            }

        }
        return listofEvents;
    }

    /**
     * Persists the current choice under the keys that getLastStoredSelectedEvent reads back. With
     * no choice it writes nothing and returns null.
     */
    public EventsRadInfo getSelectedEvent(){
        if(eventshare!=null){
            customSharedPreference.storeStringInPref("eventname",eventshare.getName());
            customSharedPreference.storeStringInPref("eventsponsor",eventshare.getSponsorName());
            customSharedPreference.storeStringInPref("eventid",eventshare.getId());
            customSharedPreference.storeStringInPref("enetstartdate",eventshare.getStartDate());
            customSharedPreference.storeStringInPref("eventenddate",eventshare.getEndDate());
            customSharedPreference.storeBooleanInPref("eventisactive",eventshare.isActive());

        }
        return eventshare;
    }

    /**
     * A missing or empty stored name means no stored event, giving null; the other fields are read
     * without checks.
     */
    private EventsRadInfo getLastStoredSelectedEvent(){
        EventsRadInfo lastSelectedEvent=new EventsRadInfo();
        String sharedEventName=customSharedPreference.getStringFromPref("eventname");

        if(StringUtils.isEmpty(sharedEventName)){ return null;}

        lastSelectedEvent.setName(sharedEventName);
        lastSelectedEvent.setSponsorName(customSharedPreference.getStringFromPref("eventsponsor"));
        lastSelectedEvent.setId(customSharedPreference.getStringFromPref("eventid"));
        lastSelectedEvent.setStartDate(customSharedPreference.getStringFromPref("enetstartdate"));
        lastSelectedEvent.setEndDate(customSharedPreference.getStringFromPref("eventenddate"));
        lastSelectedEvent.setActive(customSharedPreference.getBooleanFromPref("eventisactive"));


                return lastSelectedEvent;
    }




    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(mContext).inflate(R.layout.radrespondereventcell,parent,false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
     if(eventslist!=null) {
         EventsRadInfo eventsRadInfo = eventslist.get(position);
         if (eventsRadInfo!=null){

             String primaryName = eventsRadInfo.getName();
             String sponsorName = eventsRadInfo.getSponsorName();
             String startDate = eventsRadInfo.getStartDate();
             holder.cellLayout.setTag(eventsRadInfo);
             holder.primarytext.setText(primaryName);
             holder.address.setText(sponsorName);
             holder.time.setText(startDate);
             // Matching is by name, ignoring case, so every row whose name equals the choice's
             // name shows a tick.
             if(eventshare!=null&&eventshare.getName()!=null&&primaryName.equalsIgnoreCase(eventshare.getName())){
                 holder.tick.setVisibility(View.VISIBLE);
             }else{
                 holder.tick.setVisibility(View.INVISIBLE);
             }

             // The restored event's row always shows the "Last event" header, whatever its
             // position.
             if(lastEvent!=null&&lastEvent.getName().equalsIgnoreCase(primaryName)){
                   holder.eventtype.setVisibility(View.VISIBLE);
                   holder.eventtypetxt.setText("Last event");
             }else if(!eventtitledisplayed){
                 holder.eventtype.setVisibility(View.VISIBLE);
                 holder.eventtypetxt.setText("RadResponder events");
                 eventtitledisplayindex=position;
                 eventtitledisplayed=true;
             }else if(eventtitledisplayindex==position){
                 holder.eventtype.setVisibility(View.VISIBLE);
                 holder.eventtypetxt.setText("RadResponder events");
             }else {
                 holder.eventtype.setVisibility(View.GONE);
             }

             // An event with id 0 is shown as an emergency event
             if(StringUtils.isNotEmpty(eventsRadInfo.getId())&&Integer.parseInt(eventsRadInfo.getId())==0){
                 holder.primarytext.setTextColor(mContext.getColor(R.color.red));
                 holder.emergencyimage.setVisibility(View.VISIBLE);
             }else {
                 holder.emergencyimage.setVisibility(View.GONE);
                 holder.primarytext.setTextColor(mContext.getColor(R.color.black));
             }

             // A tap only changes eventshare in memory; it is persisted when getSelectedEvent is
             // called. After any tap eventshare is non-null, so the shown code has no way to clear
             // the choice.
             holder.cellLayout.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     EventsRadInfo selectedEvent = (EventsRadInfo) v.getTag();

                     eventshare = selectedEvent;
                     notifyDataSetChanged();
                     enableShareIcon();


                 }

             });


         }

     }
    }


    /**
     * Unlike the other adapters, the marked message carries no count in obj.
     */
    public void enableShareIcon(){
        if(eventshare!=null) {
            Message message=new Message();
            message.what=EVENTS_MARKED;
            handler.sendMessage(message);
        }
        else{
            //hideshareIcon
            handler.sendEmptyMessage(EVENTS_UNMARKED);
        }
    }


    @Override
    public int getItemCount() {

        if(eventslist==null||eventslist.size()<=0){return 0;}
        return eventslist.size();
    }

    /**
     * Caches the row's views once per inflated cell so binding only updates them.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout cellLayout;
        TextView time;
        TextView address;
        TextView primarytext;
        ImageView tick,emergencyimage;
        TextView eventtypetxt;
        RelativeLayout eventtype;

        public MyViewHolder(View itemView) {
            super(itemView);
            cellLayout=itemView.findViewById(R.id.celllayout);
            time=itemView.findViewById(R.id.time);
            address=itemView.findViewById(R.id.locationtext);
            primarytext=itemView.findViewById(R.id.primarydisplay);
            tick=itemView.findViewById(R.id.tickimage);
            emergencyimage=itemView.findViewById(R.id.emergencyimage);
            eventtypetxt=itemView.findViewById(R.id.eventtypetxt);
            eventtype=itemView.findViewById(R.id.eventtype);
        }
    }
}

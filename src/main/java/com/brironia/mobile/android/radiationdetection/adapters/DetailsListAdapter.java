/*
 * Fills an expandable list of sensor readings. Each group header string maps, through the child
 * map, to a list of readings, and each child row shows a reading's name, its formatted value with
 * unit, and two alarm thresholds. Values and thresholds go through SharedFunctions helpers, and
 * the threshold conversion is chosen by the peripheral type stored in CustomSharedPreference. A
 * row named Location shows coordinates instead, and a row named Temperature hides its thresholds.
 * setData only replaces the references and sends no change notification.
 */
package com.brironia.mobile.android.radiationdetection.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brironia.mobile.android.radiationdetection.R;
import com.brironia.mobile.android.radiationdetection.Utils.SharedFunctions;
import com.brironia.mobile.android.radiationdetection.beans.DisplayDetails;
import com.brironia.mobile.android.radiationdetection.beans.ExpandablesInfo;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DetailsListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<String> _listDataHeader; // header titles
    // child data in format of header title, child title
    private HashMap<String, List<ExpandablesInfo>> _listDataChild;

    public DetailsListAdapter(Context context) {
        this._context = context;
        this._listDataHeader = new ArrayList<>();
        this._listDataChild = new HashMap<>();
    }

    /**
     * Stores the caller's list and map themselves, not copies, so later changes by the caller show
     * up in this adapter.
     */
    public void setData(List<String> headers,HashMap<String, List<ExpandablesInfo>> childObjects)
    {
        this._listDataHeader = headers;
        this._listDataChild = childObjects;
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Resolves the group index to its header string, then the header to its child list, then
        // picks the child by index.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final ExpandablesInfo childObject = (ExpandablesInfo) getChild(groupPosition, childPosition);

        // A recycled row still holds the previous reading's text, colours and visibilities, so the
        // branches below set them again on each bind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the layout root's own layout parameters are not
            // applied.
            convertView = inflater.inflate(R.layout.detail_child_cell, null);
        }

        TextView typeName = convertView
                .findViewById(R.id.typename);

        TextView typeValue = convertView
                .findViewById(R.id.typevalue);

        TextView timeAgo = convertView
                .findViewById(R.id.staytime);
        TextView stayValue = convertView
                .findViewById(R.id.stayvalue);

        TextView threshold1 = convertView
                .findViewById(R.id.threshold1);
        TextView threshold2 = convertView
                .findViewById(R.id.threshold2);



        LinearLayout staytimeRel = convertView
                .findViewById(R.id.staytimelay);

        // Read on every child bind. It decides below whether cumulative dose thresholds use the
        // SPRD or the PRD conversion.
        String peripheralType = CustomSharedPreference.getInstance().getStringFromPref("peripheraltype");

        // Location rows skip value and alarm formatting and take the else branch at the end.
        if(!childObject.getTypeName().equalsIgnoreCase("Location")) {


            typeName.setText(childObject.getTypeName());

            String typeUnitName = childObject.getTypeUnit();
            double typeUnitValue = childObject.getTypeValue();

                // For neutron count rate, a blank helper result makes the row show a dash followed
                // by the stored unit.
                if (childObject.getTypeName().equalsIgnoreCase(_context.getString(R.string.countrate_neutron_sprd))) {

                    String neutronReading = SharedFunctions.getCountRateNeutronString(childObject.getTypeUnit(), childObject.getTypeValue());

                    if (StringUtils.isBlank(neutronReading)) {
                        typeValue.setText("- " + typeUnitName);
                    } else {
                        typeValue.setText(neutronReading);
                    }

                }
                else if(childObject.getTypeName().equalsIgnoreCase("Gamma count rate:")){
                    DisplayDetails displayDetails = DisplayDetails.getInstance();
                    // While the HDRD mode flag on the shared DisplayDetails instance is set, gamma
                    // count rate shows "---" instead of a number.
                    if(displayDetails != null && displayDetails.getHDRDModeActive() == true)
                    {
                        typeValue.setText("---");
                    }
                    else {
                        // The helper returns the display value at index 0 and a possibly converted
                        // unit at index 1. The unit at index 1 replaces typeUnitName for the value
                        // text.
                        Object[] values = SharedFunctions.getReadingAndUnitDoubleValue(childObject.getTypeName(), typeUnitValue, typeUnitName);
                        typeUnitName = (String) values[1];
                        typeValue.setText(values[0] + " " + typeUnitName);
                    }
                }
                else {
                    Object[] values = SharedFunctions.getReadingAndUnitDoubleValue(childObject.getTypeName(), typeUnitValue, typeUnitName);
                    typeUnitName = (String) values[1];
                    typeValue.setText(values[0] + " " + typeUnitName);
                }


            double th1Value = childObject.getThreshold1();
            double th2Value = childObject.getThreshold2();
            // The threshold unit stays empty except on cumulative dose rows, so other rows print
            // their thresholds with no unit after the number.
            String thUnit = "";

            if (childObject.getTypeName().equalsIgnoreCase(_context.getString(R.string.cumulativedose)) || childObject.getTypeName().equalsIgnoreCase(_context.getString(R.string.cumulativedose_sprd))) {

                 thUnit = childObject.getTypeUnit();
                // SPRD conversion is used when the stored peripheral type contains the sprd string
                // resource. A blank or missing type falls through to the PRD conversion.
                if (StringUtils.isNotBlank(peripheralType) && peripheralType.contains(_context.getResources().getString(R.string.sprd))) {
                     th1Value = SharedFunctions.displayAlarmDoubleValueSPRD(childObject.getThreshold1(),thUnit);
                     th2Value = SharedFunctions.displayAlarmDoubleValueSPRD(childObject.getThreshold2(),thUnit);
                } else {
                     th1Value = SharedFunctions.displayAlarmDoubleValuePRD(childObject.getThreshold1(),thUnit);
                    th2Value = SharedFunctions.displayAlarmDoubleValuePRD(childObject.getThreshold2(),thUnit);
                }


                // After conversion the threshold unit drops the micro prefix. For example, a
                // reading in µSv prints its alarms in Sv. Any other unit is kept as stored.
                if (childObject.getTypeUnit().equalsIgnoreCase("\u00b5R")) {
                    thUnit = "R";
                } else if (childObject.getTypeUnit().equalsIgnoreCase("\u00b5Sv")) {
                    thUnit = "Sv";
                } else if (childObject.getTypeUnit().equalsIgnoreCase("\u00b5rem")) {
                    thUnit = "rem";
                } else if (childObject.getTypeUnit().equalsIgnoreCase("\u00b5Gy")) {
                    thUnit = "Gy";
                }
            }

            // Neutron rows convert thresholds with the reading's unit name. All other rows use the
            // generic dose threshold formatter.
            if (childObject.getTypeName().equalsIgnoreCase(_context.getString(R.string.countrate_neutron_sprd))) {
                threshold1.setText("Alarm 1: " + SharedFunctions.convertNeutronCountRateThresholdValue(typeUnitName, th1Value) + " " + thUnit);

                threshold2.setText("Alarm 2: " + SharedFunctions.convertNeutronCountRateThresholdValue(typeUnitName, th2Value) + " " + thUnit );
            } else {

                threshold1.setText("Alarm 1: " + SharedFunctions.formatDoubleDoseThreshold(th1Value) + " " + thUnit);
                threshold2.setText("Alarm 2: " + SharedFunctions.formatDoubleDoseThreshold(th2Value) + " " + thUnit);
            }



            // Temperature rows are always black and hide both thresholds with INVISIBLE, which
            // keeps their space in the layout.
            if (childObject.getTypeName().equalsIgnoreCase("Temperature:")) {
                typeName.setTextColor(_context.getResources().getColor(R.color.black,_context.getTheme()));
                typeValue.setTextColor(_context.getResources().getColor(R.color.black,_context.getTheme()));
                threshold1.setVisibility(View.INVISIBLE);

                threshold2.setVisibility(View.INVISIBLE);

            } else {
                threshold1.setVisibility(View.VISIBLE);

                threshold2.setVisibility(View.VISIBLE);

                // Compares the raw value with the raw thresholds, not with the converted display
                // values. The row turns red when the value exceeds either threshold; for example,
                // value 5 with thresholds 10 and 3 is red.
                if (childObject.getTypeValue() > childObject.getThreshold1() || childObject.getTypeValue() > childObject.getThreshold2()) {
                    typeName.setTextColor(_context.getResources().getColor(R.color.red,_context.getTheme()));
                    typeValue.setTextColor(_context.getResources().getColor(R.color.red,_context.getTheme()));
                } else {
                    typeName.setTextColor(_context.getResources().getColor(R.color.black,_context.getTheme()));
                    typeValue.setTextColor(_context.getResources().getColor(R.color.black,_context.getTheme()));
                }
            }
        }
        else{

            // Location rows reuse the two threshold views for longitude and latitude and leave the
            // value text empty.
            typeName.setText(childObject.getTypeName());
            typeName.setTextColor(_context.getResources().getColor(R.color.black,_context.getTheme()));
            typeValue.setText("");
            threshold1.setText("Long: "+childObject.getLng());
            threshold1.setVisibility(View.VISIBLE);

            threshold2.setText("lat: "+childObject.getLat());
            threshold2.setVisibility(View.VISIBLE);
        }


        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Uses the same two-step lookup as getChild, so it has the same requirement that every
        // header has a child list.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group and child positions double as IDs, which matches hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Every group gets the same inflated layout, and the header string is not bound to it.
            convertView = inflater.inflate(R.layout.details_button_view, null);
        }




        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}

/*
 * Downloads spectra stored on a Bluetooth-connected detector and turns them into records for
 * sharing. Each request method queues text commands on the shared BluetoothConnectionManager. The
 * parse methods take the replies, remove the answered command from the queue and queue the next
 * one, so the shared fields move forward one reply at a time: first a spectrum count and quick
 * list, then for each chosen spectrum Mg, chunks MM0..MMn, MTPR, MTR, MTn0-MTn2 and IRx. A
 * finished spectrum is decompressed, may be followed by its background spectrum, and is added to
 * selectedSpectraStructure and reported to the observer. makeRadresponderCollections later
 * packages that selection.
 */
package com.brironia.mobile.android.radiationdetection.Utils;

import android.content.Context;

import com.brironia.mobile.android.radiationdetection.beans.RadResponderCoordinate;
import com.brironia.mobile.android.radiationdetection.beans.RadResponderSet;
import com.brironia.mobile.android.radiationdetection.beans.RadresponderInfoSpectra;
import com.brironia.mobile.android.radiationdetection.beans.SpectrumNuclide;
import com.brironia.mobile.android.radiationdetection.beans.SpectrumStructure;
import com.brironia.mobile.android.radiationdetection.bluetooth.BluetoothConnectionManager;
import com.brironia.mobile.android.radiationdetection.storage.CustomSharedPreference;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class SpectraManager {


    Context context;

    /**
     * Hex characters before the first quick-info entry; the two characters just before this offset
     * hold the entry count.
     */
    int RD_PreambleLength=10;

    /**
     * List handed to startSpectrumCollection; currentDownloadListIndex walks through it one
     * spectrum at a time.
     */
    ArrayList<SpectrumQuickInfo> downloadablespectraList;
    /**
     * Remembered so completedSpectrumFetch can copy its background flag onto the decoded spectrum.
     */
    SpectrumQuickInfo requestingSpectrum;

    /**
     * One 18-hex-character entry of the spectrum quick list: a 2-char index, a 2-char background
     * flag, then second, minute, hour, day and month as 2 chars each, and a 4-char year.
     */
    public class SpectrumQuickInfo{

        int index=-1;
        boolean background=false;
        int second=-1;
        int minute=-1;
        int hour=-1;
        int day=-1;
        int month=-1;
        int year=-1;
        Date date=new Date();

        public SpectrumQuickInfo(String spectrumquickInfoDetails){
            this.index=Integer.parseInt(spectrumquickInfoDetails.substring(0,2), 16);
            // Only the value 1 marks a background spectrum; any other flag value is treated as a
            // normal spectrum.
            if(Integer.parseInt(spectrumquickInfoDetails.substring(2,4), 16)==1)
                this.background=true;
            else
                this.background=false;
            this.second=Integer.parseInt(spectrumquickInfoDetails.substring(4,6), 16);
            this.minute=Integer.parseInt(spectrumquickInfoDetails.substring(6,8), 16);
            this.hour=Integer.parseInt(spectrumquickInfoDetails.substring(8,10), 16);
            this.day=Integer.parseInt(spectrumquickInfoDetails.substring(10,12), 16);
            this.month=Integer.parseInt(spectrumquickInfoDetails.substring(12,14), 16);
            // Year takes the last four hex characters, so the caller must pass at least 18
            // characters or substring throws.
            this.year=Integer.parseInt(spectrumquickInfoDetails.substring(14,18), 16);
            this.date=makeDate(this.year,this.month,this.day,this.hour,this.minute,this.second);
        }

        public int getIndex(){
            return index;
        }

        public boolean isBackground(){
            return background;
        }
        public Date getDate() {
            return date;
        }
        Date makeDate(int year, int month, int day, int hour, int minute, int second){
            Calendar cal = Calendar.getInstance();
            // Calendar months are zero-based, so device month 0x0C (12) is stored as 11;
            // milliseconds stay those of the current time because set does not clear them.
            cal.set(year, month-1, day, hour, minute, second);
            return cal.getTime();
        }
    }

    ArrayList<SpectrumQuickInfo> spectraList=new ArrayList<SpectrumQuickInfo>();
    int spectraCount=0;
    /**
     * Index of the spectrum being listed or downloaded; fetchNextSpectra increments it and
     * requestSpectrum overwrites it with the chosen entry's index.
     */
    int currentSpectraIndex=-1;
    /**
     * Position in downloadablespectraList; the observer is given this plus one as a one-based
     * position.
     */
    int currentDownloadListIndex = -1;
    boolean isFetching=false;

    public boolean isDownloading=false;

    //CURRENT DOWNLOADING SPECTRA BELOW
    SpectrumStructure tempSpectraData;
    SpectrumStructure tempBackgroundSpectraData=null;

    /**
     * 128-byte payload chunks of the spectrum being downloaded, in the order they arrive;
     * SpectrumStructure is built from this list.
     */
    ArrayList<byte[]> tempSpectraByteData;
    /**
     * Number of follow-up chunks after MM0, taken from the size field in the MM0 reply.
     */
    int tempSpectraChunkCount=0;
    /**
     * Number of the chunk reply expected next; it only advances when a reply carrying that number
     * arrives.
     */
    int mmIndex=0;
    int tempSpectraIndex=-1;
    int tempActiveTriggerList;
    ArrayList<String> tempNuclideList;
    ArrayList<Integer> tempActiveNuclides;
    ArrayList<SpectrumNuclide> tempFoundNuclides;


 public static final int RADRESPONDER_SELECTED=0;
 public static final int EMAIL_SELECTED=1;
 /**
  * Spectra that have finished downloading and wait to be shared; emptied by sharingSuccess,
  * clearSpectra and makeRadresponderCollections.
  */
 public  ArrayList<SpectrumStructure> selectedSpectraStructure;

    public void setObserver(SpectraObserver spectraObserver) {
        this.spectraObserver = spectraObserver;
    }

    SpectraObserver spectraObserver;


    static BluetoothConnectionManager bluetoothConnectionManager;


    private static SpectraManager spectraManager;

    /**
     * Creates the single instance on the first call, keeping that first context, but refreshes the
     * static Bluetooth manager on every call.
     */
    public static SpectraManager getInstance (Context context){
        if(spectraManager==null)
            spectraManager=new SpectraManager(context);
        bluetoothConnectionManager = BluetoothConnectionManager.getInstance(context);
        return spectraManager;
    }

    private SpectraManager(Context context){
        this.context=context;
        selectedSpectraStructure=new ArrayList<SpectrumStructure>();
    }

    /**
     * Resets listing and download-list state and empties the Bluetooth command queue; the
     * per-spectrum temp buffers are left as they are.
     */
    void clearSpectra(){
        selectedSpectraStructure.clear();
        spectraList.clear();
        bluetoothConnectionManager.clearAllQueue();
        spectraCount=0;
        currentSpectraIndex=-1;
        isFetching=false;
        currentDownloadListIndex=-1;
        downloadablespectraList=null;
    }

    /**
     * Starts a fresh listing; the reply carrying the count goes to parseNumberOfSpectra, which
     * then starts fetching quick-list pages.
     */
    public void refreshAllSpectra(){
        clearSpectra();
        isFetching=true;
        bluetoothConnectionManager.addCommandToQueue("MA");
    }

    /**
     * Unless forced, does nothing while a fetch is in progress; otherwise asks for the next
     * quick-list page as Mt plus a two-digit index, so index 3 sends Mt03 and 12 sends Mt12.
     */
    public void fetchNextSpectra(boolean force){

        if(!force)
            if(isFetching)
                return;

        if(spectraCount<1)
            isFetching=false;

        isFetching=true;
        currentSpectraIndex=currentSpectraIndex+1;
        StringBuilder stringBuilder=new StringBuilder("Mt");
        if(currentSpectraIndex<10)
            stringBuilder.append("0");

        stringBuilder.append(currentSpectraIndex);
        bluetoothConnectionManager.addCommandToQueue(stringBuilder.toString());
    }


    /**
     * Returns true when the command's part after # is End (the list is complete) or when the reply
     * has a valid layout, in which case its entries are appended to spectraList; otherwise returns
     * false and nothing changes.
     */
    public boolean parseSpectraQuickList(String command,String pureResponse){


        // Spaces are removed so each byte is exactly two hex characters and the fixed offsets
        // below line up.
        String response=pureResponse.replaceAll(" ","");
        String[] comms=command.split("#");
        if(comms.length>1){
            if(comms[1].replaceAll("\\r\\n","").equalsIgnoreCase("End")) {
                if (spectraObserver != null )
                    spectraObserver.spectraList(this.spectraList);
                return true;
            }
        }

        if(response.length()>=RD_PreambleLength){
               // Layout check: the 10-char preamble, the 2 trailing chars and whole 18-char
               // entries. With two entries the length is 10+36+2=48, and (48-12)%18==0 passes.
               if((response.length()-(RD_PreambleLength+2))%18==0){
                   int numberOfSpectra=Integer.parseInt(response.substring(RD_PreambleLength-2,RD_PreambleLength),16);
                   // Keeps only the entry block by dropping the preamble and the two trailing
                   // characters.
                   response=response.substring(RD_PreambleLength,response.length()-2);
                   int secondNumberOfSpectra=response.length()/18;
                   if(numberOfSpectra!=secondNumberOfSpectra)
                       Log.e("WARNING: ","Unexpected amount of spectra: (numberOfSpectra) vs (secondNumberOfSpectra)");
                   // Parses no more entries than both the declared count and the characters
                   // present allow, so a mismatch never reads past the string.
                   for(int i=0;i<Math.min(numberOfSpectra,secondNumberOfSpectra);i++){
                       SpectrumQuickInfo tempSpectrumQuickInfo=new SpectrumQuickInfo(response.substring(i*18,(i*18)+18));
                       spectraList.add(tempSpectrumQuickInfo);
                   }
                   isFetching=false;
                   if(spectraObserver!=null)
                       spectraObserver.spectraList(this.spectraList);
                    return true;
                }

        }
        return false;
    }

    /**
     * Expects a reply shaped like "cmd#x N"; the second space-separated token after # becomes
     * spectraCount, and the first quick-list page is then requested with force so isFetching does
     * not block it.
     */
    public boolean parseNumberOfSpectra(String response){
        String[] dualresponse=response.split("#");
        if(dualresponse.length>1&&dualresponse[1]!=null){
            String[] spectralCountArray=dualresponse[1].split(" ");
            if(spectralCountArray.length>=2){
                this.spectraCount=Integer.parseInt(spectralCountArray[1]);
                fetchNextSpectra(true);
                return true;
            }
        }
        return false;
    }

    /**
     * True while fewer quick-list entries have been parsed than the device reported.
     */
    public boolean canFetchMore(){
        return spectraList.size()<spectraCount;
    }

    /**
     * Starts a batch download by resetting the position to -1 and then moving to 0; an empty or
     * null list requests nothing.
     */
    public void startSpectrumCollection(ArrayList<SpectrumQuickInfo> spectraList){
        currentDownloadListIndex = -1;
        this.downloadablespectraList = spectraList;
        if (this.downloadablespectraList != null && this.downloadablespectraList.size() > 0) {
            this.currentDownloadListIndex = this.currentDownloadListIndex + 1;
            if (this.downloadablespectraList.size() > this.currentDownloadListIndex) {
                requestSpectrum(this.downloadablespectraList.get(this.currentDownloadListIndex));
            }
        }
    }

    /**
     * Called after one spectrum finishes to request the next one in the list; once past the end it
     * does nothing.
     */
    public void CollectPendingSpectrum() {
        if (this.downloadablespectraList != null && this.downloadablespectraList.size() > 0) {
            this.currentDownloadListIndex = this.currentDownloadListIndex + 1;
            if (this.downloadablespectraList.size() > this.currentDownloadListIndex) {
                requestSpectrum(this.downloadablespectraList.get(this.currentDownloadListIndex));
            }
        }
    }

    /**
     * Indexes of 0 or less are ignored. tempSpectraData is set to null here, which tells
     * completedSpectrumFetch that the next finished download is a main spectrum, not a background
     * one.
     */
    public void requestSpectrum(SpectrumQuickInfo spectraQuickInfo){

        if(spectraQuickInfo.index>0){
            requestingSpectrum=spectraQuickInfo;
            tempSpectraData=null;
            tempSpectraByteData=new ArrayList<byte[]>();
            tempSpectraChunkCount=0;
            currentSpectraIndex=spectraQuickInfo.getIndex();
            tempActiveTriggerList=0;
            tempNuclideList=new ArrayList<String>();
            tempActiveNuclides=new ArrayList<Integer>();
            tempFoundNuclides=new ArrayList<SpectrumNuclide>();


            // Mg selects the spectrum and MM0 asks for the first chunk, whose reply gives the
            // total size.
            bluetoothConnectionManager.addCommandToQueue("Mg"+currentSpectraIndex);
            mmIndex=0;
            bluetoothConnectionManager.addCommandToQueue("MM0");
        }
    }
    /**
     * Works like requestSpectrum but keeps tempSpectraData, so the next completedSpectrumFetch
     * treats the download as that spectrum's background.
     */
    public void requestBackgroundSpectrum(int currentSpectraIndex){

        if(currentSpectraIndex>0){
            tempSpectraByteData=new ArrayList<byte[]>();
            tempSpectraChunkCount=0;
            this.currentSpectraIndex=currentSpectraIndex;
            tempActiveTriggerList=0;
            tempNuclideList=new ArrayList<String>();
            tempActiveNuclides=new ArrayList<Integer>();
            tempFoundNuclides=new ArrayList<SpectrumNuclide>();


            bluetoothConnectionManager.addCommandToQueue("Mg"+currentSpectraIndex);
            mmIndex=0;
            bluetoothConnectionManager.addCommandToQueue("MM0");
        }
    }

    /**
     * Reports 5% progress, then accepts the reply only if the part before # matches Mg plus the
     * current index (case-insensitive), removing that command from the queue. Needs an observer to
     * have been set.
     */
    public boolean parseSelectedSpectrum(String response){

        spectraObserver.downloadUpdate(5,currentDownloadListIndex+1,null,null);
        String[] dualresponse=response.split("#");
        if(dualresponse.length>0&&!StringUtils.isEmpty(dualresponse[0])&&dualresponse[0].equalsIgnoreCase("Mg"+currentSpectraIndex)){
            bluetoothConnectionManager.removeLastFromQueue("Mg"+currentSpectraIndex);
            return true;
        }
        return false;
    }


    public void sharingSuccess(){
        selectedSpectraStructure.clear();
    }

    /**
     * Builds one RadResponderSet holding a spectrum entry for each selected spectrum. Returns null
     * when no coordinate is available, and clears the selection once the set is built.
     * sourceNumber must be a decimal integer or Integer.parseInt throws.
     */
    public ArrayList<RadResponderSet> makeRadresponderCollections(String sourceNumber){
        ArrayList<SpectrumStructure> spectrumStructures=selectedSpectraStructure;
          ArrayList<RadResponderSet>  radresponderCollection=new ArrayList<RadResponderSet>();
        String[] sharedCoordinate=SharedFunctions.getLatLng();

      if(sharedCoordinate==null){
          return null;
      }

        ArrayList<RadresponderInfoSpectra.RD_RadResponderSpectrum> tempRESpectra=new ArrayList<RadresponderInfoSpectra.RD_RadResponderSpectrum>() ;
        String startDate="";
        String endDate="";
        RadresponderInfoSpectra.RD_RadResponderSpectrum tempRadresponderSpectrum;

        RadresponderInfoSpectra.RD_RadResponderFile radFile=null;
        for(SpectrumStructure spectrumStructure:spectrumStructures){

            startDate=String.format("%04d-%02d-%02d %02d:%02d",spectrumStructure.timestampOfMeasurementStart.year,spectrumStructure.timestampOfMeasurementStart.month,
                    spectrumStructure.timestampOfMeasurementStart.day, spectrumStructure.timestampOfMeasurementStart.hour, spectrumStructure.timestampOfMeasurementStart.minute);
            endDate = String.format("%04d-%02d-%02d %02d:%02d",spectrumStructure.timestampOfMeasurementEnd.year, spectrumStructure.timestampOfMeasurementEnd.month,
                    spectrumStructure.timestampOfMeasurementEnd.day,spectrumStructure.timestampOfMeasurementEnd.hour,spectrumStructure.timestampOfMeasurementEnd.minute);

            ArrayList<RadresponderInfoSpectra.RD_RadResponderIdentifiedIsotope> radResponderIdentifiedIsotope = new ArrayList<RadresponderInfoSpectra.RD_RadResponderIdentifiedIsotope>();
            for(SpectrumNuclide spectrumNuclideFound:spectrumStructure.triggerList.getFoundNuclides() ){
                // Nuclide names that are empty after removing dashes and trimming are left out of
                // the isotope list.
                if(!StringUtils.isEmpty(spectrumNuclideFound.nuclideName.replaceAll("-","").trim() ))
                    radResponderIdentifiedIsotope.add(new RadresponderInfoSpectra.RD_RadResponderIdentifiedIsotope(spectrumNuclideFound.nuclideName, spectrumNuclideFound.nuclideProbability));
            }

            try {
                File tempFile= new  File(spectrumStructure.filename);
                // The file is read as text with the platform charset and Base64-encoded; any
                // failure leaves this spectrum without a file attachment instead of stopping the
                // loop.
                String encodedpart1 = new String(Base64.encodeBase64(FileUtils.readFileToString(tempFile).getBytes()));
                radFile=new RadresponderInfoSpectra.RD_RadResponderFile(encodedpart1,tempFile.getName());
            } catch (IOException e) {
                radFile=null;
            }catch (Exception e) {
                radFile=null;
            }

            ArrayList<RadresponderInfoSpectra.RD_RadResponderExposure> exposures =new ArrayList<RadresponderInfoSpectra.RD_RadResponderExposure>();

            String peripheralName=CustomSharedPreference.getInstance().getStringFromPref("peripheralname");
            String partNumber=null;
            if(StringUtils.isNotEmpty(peripheralName)){
                String[] peripheralNamePart=peripheralName.split(" ");
                if(peripheralNamePart!=null){
                    for(int index=0;index<peripheralNamePart.length;index++){
                        // Part number is the first space-separated word of the stored peripheral
                        // name that contains a digit; it stays null if the name is empty or no
                        // word has a digit.
                        if(peripheralNamePart[index].matches(".*\\d+.*")){
                            partNumber=peripheralNamePart[index];
                            break;
                        }
                    }
                }
            }
            RadresponderInfoSpectra.RD_RadResponderEquipment rd_radResponderEquipment = new RadresponderInfoSpectra.RD_RadResponderEquipment(partNumber);

            // Every spectrum gets four exposures: gamma and neutron count rates in cps, and dose
            // rates in µSv/h.
            exposures.add(new RadresponderInfoSpectra.RD_RadResponderExposure("Gamma", "cps", spectrumStructure.countRateGamma,rd_radResponderEquipment,null));
            exposures.add(new RadresponderInfoSpectra.RD_RadResponderExposure("Neutron", "cps", spectrumStructure.countRateNeutron,rd_radResponderEquipment,null));
            exposures.add(new RadresponderInfoSpectra.RD_RadResponderExposure("Gamma", "\u00b5Sv/h", spectrumStructure.doseRateGamma,rd_radResponderEquipment,null));
            exposures.add(new RadresponderInfoSpectra.RD_RadResponderExposure("Neutron", "\u00b5Sv/h", spectrumStructure.doseRateNeutron,rd_radResponderEquipment,null));

            // A spectrum with a background gets four more exposures of the same kinds, tagged
            // Background.
            if(spectrumStructure.backgroundSpectrum!=null){
                exposures.add(new RadresponderInfoSpectra.RD_RadResponderExposure("Gamma", "cps", spectrumStructure.backgroundSpectrum.countRateGamma,rd_radResponderEquipment,"Background"));
                exposures.add(new RadresponderInfoSpectra.RD_RadResponderExposure("Neutron", "cps",spectrumStructure. backgroundSpectrum.countRateNeutron,rd_radResponderEquipment,"Background"));
                exposures.add(new RadresponderInfoSpectra.RD_RadResponderExposure("Gamma", "\u00b5Sv/h",spectrumStructure.backgroundSpectrum. doseRateGamma,rd_radResponderEquipment,"Background"));
                exposures.add(new RadresponderInfoSpectra.RD_RadResponderExposure("Neutron", "\u00b5Sv/h", spectrumStructure.backgroundSpectrum.doseRateNeutron,rd_radResponderEquipment,"Background"));
            }

            tempRadresponderSpectrum=new RadresponderInfoSpectra.RD_RadResponderSpectrum(startDate,endDate,spectrumStructure.isBackground, radFile, radResponderIdentifiedIsotope, exposures);
            tempRESpectra.add(tempRadresponderSpectrum);
            
        }
        
        String	collectionDate = SharedFunctions.getRadresponderDate(Calendar.getInstance().getTimeInMillis(),"yyyy-MM-dd HH:mm");
        RadResponderCoordinate radResponderCoordinate = new RadResponderCoordinate();
        radResponderCoordinate.setLatitude(sharedCoordinate[0]);
        radResponderCoordinate.setLongitude(sharedCoordinate[1]);
        radresponderCollection.add(new RadResponderSet(Integer.parseInt(sourceNumber),collectionDate, radResponderCoordinate,new ArrayList(), tempRESpectra));
        selectedSpectraStructure.clear();
        return radresponderCollection;
    }




    /**
     * Handles one MM chunk reply. The header is the echoed command plus two bytes, so MM0 and MM9
     * have a 5-byte header and MM10 a 6-byte one. Replies longer than the header but shorter than
     * a full 128-byte payload are rejected with false.
     */
    public boolean parseSpectrumChunk(String response, byte[] resArray,String byteString){

        Log.e("response",""+response);
        // A new MM0 reply restarts the chunk list, so a repeated first chunk does not duplicate
        // data.
        if(response.contains("MM0")){
            mmIndex=0;
            tempSpectraByteData.clear();
        }
        int headerLength= ("MM"+mmIndex).length()+2;
        if(resArray.length>headerLength&&resArray.length<(headerLength+128)){
            Log.e("","INCORRECT SIZE: "+resArray);
            return false;
        }
        // Only the reply for the expected chunk removes its command from the queue and, at the end
        // of the method, advances mmIndex.
        boolean isCurrentChunk=response.contains("MM"+mmIndex);
        if(isCurrentChunk)
            bluetoothConnectionManager.removeLastFromQueue("MM"+mmIndex);

        if((resArray.length>=headerLength+128)){
            // Stores exactly 128 payload bytes past the header and drops anything after them.
            byte[] trimmedResArray = Arrays.copyOfRange(resArray,headerLength,headerLength+128);
            Log.e("trimmed MM"+mmIndex+" ",trimmedResArray[0]+" "+trimmedResArray[127]);
            tempSpectraByteData.add(trimmedResArray);
        }


        int percentage;
        if(response.contains("MM0")){
            // The first two payload bytes of MM0 are the spectrum size as a little-endian short.
            // Dividing by 128 gives the number of extra chunks to queue, so 1024 bytes queues MM1
            // to MM8.
            byte[] trimmedResArray = Arrays.copyOfRange(resArray,headerLength,headerLength+2);
            ByteBuffer wrapped = ByteBuffer.wrap(trimmedResArray); // big-endian by default
            wrapped.order(ByteOrder.LITTLE_ENDIAN);
            short num = wrapped.getShort();
            Log.e("Size in bytes",""+num);
            tempSpectraChunkCount=num/128;
            for(int i=1;i<=tempSpectraChunkCount;i++){
                bluetoothConnectionManager.addCommandToQueue("MM"+i);
            }
            spectraObserver.downloadUpdate(5,currentDownloadListIndex+1,null,null);
        }else {
            // Chunk progress is 5% per chunk index, capped at 40%: chunk 6 gives 30, and chunk 9
            // gives 45, which is capped to 40.
            percentage=(mmIndex*10/2);
            if(percentage>40)percentage=40;
            spectraObserver.downloadUpdate(percentage,currentDownloadListIndex+1,null,null);
        }

        // When the last chunk's reply arrives, MTPR is queued to fetch the trigger list.
        if(response.contains("MM"+tempSpectraChunkCount)){
            bluetoothConnectionManager.addCommandToQueue("MTPR");
            spectraObserver.downloadUpdate(45,currentDownloadListIndex+1,null,null);
        }


        if(isCurrentChunk){
            mmIndex=mmIndex+1;
        }


        return true;
    }

    /**
     * Takes the second token after # as the active trigger list number. The order of the queued
     * commands is kept because parseActiveNuclides removes MTR with this same number from the
     * queue.
     */
    public boolean parseTriggerList(String pureResponse){

        String[] dualresponse=pureResponse.split("#");
        if(dualresponse.length>1&&dualresponse[1]!=null){
            String[] triggerArray=dualresponse[1].replaceAll("\\r\\n","").split(" ");
            if(triggerArray.length>1){
                tempActiveTriggerList=Integer.parseInt(triggerArray[1]);
                bluetoothConnectionManager.removeLastFromQueue(dualresponse[0]);
                bluetoothConnectionManager.addCommandToQueue("MTR"+tempActiveTriggerList);
                bluetoothConnectionManager.addCommandToQueue("MTn0");
                bluetoothConnectionManager.addCommandToQueue("MTn1");
                bluetoothConnectionManager.addCommandToQueue("MTn2");
                bluetoothConnectionManager.addCommandToQueue("IRx");
                spectraObserver.downloadUpdate(50,currentDownloadListIndex+1,null,null);
                return true;
            }
        }
        return false;
    }

    public boolean parseActiveNuclides(String command){

        // The MTR command is removed from the queue before the reply is checked, so a malformed
        // reply still takes it off the queue.
        bluetoothConnectionManager.removeLastFromQueue("MTR"+tempActiveTriggerList);
        String[] dualresponse=command.split("#");
        if(dualresponse.length>1&&dualresponse[1]!=null){
            // This local array shadows the field of the same name, which is why the field is
            // reached through this.
            String[] tempActiveNuclides=dualresponse[1].split(" ");
            if(tempActiveNuclides.length>0){
                for(String nu1:tempActiveNuclides){
                    try {
                        // Tokens that are not integers, such as line endings, are skipped.
                        int nu=Integer.parseInt(nu1);
                        this.tempActiveNuclides.add(nu);
                    } catch (NumberFormatException e) {

                    }

                }
                spectraObserver.downloadUpdate(70,currentDownloadListIndex+1,null,null);
                return true;
            }
        }
        return false;
    }


    public boolean parseNuclideList(String response){
        String[] dualresponse=response.split("#");
        if(dualresponse.length>1&&dualresponse[1]!=null){
            bluetoothConnectionManager.removeLastFromQueue(dualresponse[0]);
            String[] nuclidesArray=dualresponse[1].split(" ");
            if(nuclidesArray.length>0){
                for(String nu1:nuclidesArray){
                    // Keeps only tokens without End, &, #, CRLF or a literal backslash-n, so the
                    // list terminator and line endings never become nuclide names.
                    if(nu1!=null&&!nu1.contains("End")&&nu1.length()>=1&&!nu1.contains("&")&&!nu1.contains("#")&&!nu1.contains("\r\n")&&!nu1.contains("\\n"))
                        tempNuclideList.add(nu1);
                }
                spectraObserver.downloadUpdate(90,currentDownloadListIndex+1,null,null);
                return true;
            }
        }
        return false;
    }



    /**
     * Entries are separated by semicolons, and each entry is name, a second field, then
     * probability. Only the first four entries are looked at; entries with fewer than three fields
     * are skipped but still count toward the four.
     */
    public boolean parseFoundNuclides(String command){

        String[] dualresponse=command.split("#");
        if(dualresponse.length>1&&dualresponse[1]!=null){
            bluetoothConnectionManager.removeLastFromQueue(dualresponse[0]);
            String[] foundNuclidesArray=dualresponse[1].replaceAll("\\r\\n","").split(";");
            int i=0;
            for(String nu1:foundNuclidesArray){
                if(i>3)
                    break;
                String[] foundInfo=nu1.trim().split(" ");
                if(foundInfo.length>2){
                    // Float.parseFloat throws if the third field is not a number, so the spectrum
                    // is not completed.
                    float probability=Float.parseFloat(foundInfo[2]);
                    SpectrumNuclide tempSpectrumNuclide=new SpectrumNuclide(foundInfo[0],probability);
                    tempFoundNuclides.add(tempSpectrumNuclide);
                }
                i++;
            }
            spectraObserver.downloadUpdate(95,currentDownloadListIndex+1,null,null);

            // Found nuclides are the last data of a spectrum, so finishing here builds the
            // spectrum or starts its background download.
            this.completedSpectrumFetch();
            return true;

        }
        return false;
    }


    private void completedSpectrumFetch(){
       //decompress
        String deviceType=	CustomSharedPreference.getInstance().getStringFromPref("peripheraltype");
       // A non-null tempSpectraData means the main spectrum is already built and this download is
       // its background.
       if(tempSpectraData!=null){

           tempBackgroundSpectraData=new SpectrumStructure( deviceType,   tempSpectraByteData);
           // Index is zero-padded to three digits, for example 7 becomes 007.
           tempBackgroundSpectraData.spectrumIndex=String.format("%03d", currentSpectraIndex);

           tempBackgroundSpectraData.triggerList.setActiveTriggerList(tempActiveTriggerList);
           tempBackgroundSpectraData.triggerList.setActiveNuclides(tempActiveNuclides);
           tempBackgroundSpectraData.triggerList.setNuclideList(tempNuclideList);
           tempBackgroundSpectraData.triggerList.setFoundNuclides(tempFoundNuclides);

           tempBackgroundSpectraData.isBackground=false;
           tempBackgroundSpectraData.decompressedSpectrumData=decompress(tempBackgroundSpectraData.compressedSpectrumData,this.tempBackgroundSpectraData.calibration.getEnergyPolynom());
           tempBackgroundSpectraData.decompressedNeutronSpectrumData=decompress(tempBackgroundSpectraData.compressedNeutronSpectrum,this.tempBackgroundSpectraData.calibration.getEnergyPolynom());
           tempBackgroundSpectraData.printStruct();

           // The background is attached before the N42 text is built, so the file covers both
           // spectra.
           this.tempSpectraData.backgroundSpectrum=this.tempBackgroundSpectraData;
           String n42=this.tempSpectraData.buildN42File();
           selectedSpectraStructure.add(this.tempSpectraData);
           spectraObserver.downloadUpdate(100,currentDownloadListIndex+1,n42,this.tempSpectraData);

       }else{
           tempSpectraData=new SpectrumStructure( deviceType,   tempSpectraByteData);
           tempSpectraData.spectrumIndex=String.format("%03d", currentSpectraIndex);

           tempSpectraData.triggerList.setActiveTriggerList(tempActiveTriggerList);
           tempSpectraData.triggerList.setActiveNuclides(tempActiveNuclides);
           tempSpectraData.triggerList.setNuclideList(tempNuclideList);
           tempSpectraData.triggerList.setFoundNuclides(tempFoundNuclides);

           if(requestingSpectrum!=null){
               tempSpectraData.isBackground=requestingSpectrum.background;
           }

            tempSpectraData.decompressedSpectrumData=decompress(tempSpectraData.compressedSpectrumData,this.tempSpectraData.calibration.getEnergyPolynom());
            tempSpectraData.decompressedNeutronSpectrumData=decompress(tempSpectraData.compressedNeutronSpectrum,this.tempSpectraData.calibration.getEnergyPolynom());

            tempSpectraData.printStruct();

            // A non-zero background index holds back the result: the background is downloaded
            // first and this method runs again to finish both.
            if(tempSpectraData.numberBackgroundSpectrum>0){
                this.requestBackgroundSpectrum(tempSpectraData.numberBackgroundSpectrum);
            }else{
                String n42=tempSpectraData.buildN42File();
            selectedSpectraStructure.add(tempSpectraData);
            spectraObserver.downloadUpdate(100,currentDownloadListIndex+1,n42,this.tempSpectraData);

            }
        }


    }

    /**
     * Returns a 2x1024 table: row 0 holds each channel's energy from the cubic calibration
     * polynomial, and row 1 holds the decoded counts; it returns null if either input is null.
     * Each list element holds 32 bits of the bit stream.
     */
    int[][] decompress(ArrayList<Long> bytes,ArrayList<Float> en_array ){
        if(bytes==null||en_array==null)
            return null;
        int[][] uncompressedSpectrum=new int[2][1024];

        // Bit widths are 6-bit fields starting at bit 32, one field for each group of 20 channels.
        // The 52 groups take 312 bits, so the count values start right after them at bit
        // 32+312=344.
        int dataIndex=32;
        int contentDecompressOfst=344;
        for(int i=0;i<1024;i++){
            if(i==30||i==31)
                Log.e("","sdsa");
            // The 6-bit field is only moved forward at channels 20, 40 and so on, so every channel
            // in a group shares its width. For channel 45, dataIndex is 32+2*6=44, which is bits
            // 12-17 of word 1.
            if( (i%20==0) &&(i>1) )
                dataIndex=dataIndex+6;
            int dataIdx=dataIndex/32;
            long word=bytes.get(dataIdx);
            long nextWord=bytes.get(dataIdx+1);
            int bitSize=readCompressedBits(word,nextWord,dataIndex,6);   //6-bit field holding the bit width of the next channel value

            // Near the end of the list, the bounds checks keep the earlier word values instead of
            // reading past the last element.
            if(contentDecompressOfst/32<bytes.size())
                word=bytes.get(contentDecompressOfst/32);
            if(contentDecompressOfst/32<bytes.size()-1)
                nextWord=bytes.get(contentDecompressOfst/32+1);
            uncompressedSpectrum[1][i]=readCompressedBits(word,nextWord,contentDecompressOfst,bitSize);
            // Count values are packed back to back, so each channel's offset is the previous
            // offset plus that channel's bit width.
            contentDecompressOfst=contentDecompressOfst+bitSize;
            uncompressedSpectrum[0][i]=(int)(en_array.get(0) + (en_array.get(1)*i) + (en_array.get(2)*i*i) + (en_array.get(3)*i*i*i));


        }

        return uncompressedSpectrum;

    }

    /**
     * Extracts size bits starting at stream bit bOfst, where bV1 is the 32-bit word holding that
     * bit and bV2 the next word. For bOfst=60 and size=6, bV1 is shifted right by 28 and bV2 left
     * by 4, and masking with 0x3F joins 4 high bits of bV1 with 2 low bits of bV2.
     */
    int readCompressedBits(long bV1, long bV2, int bOfst, int size){
        long byteOne=bV1>>(bOfst  & 31);
        if(  (((bOfst)%32)+size >31 ))
            byteOne=byteOne+(bV2<<(32 - (bOfst) & 31) );
        int rValue=0;
        // Builds a mask of size one-bits, so size 6 gives 0x3F.
        while(size>0) {
            rValue= rValue<<1;
            rValue=rValue|1;
            size--;
        }
        return (int)(byteOne & rValue);

    }

}

/*
 * Keeps ten pan/tilt/zoom slots: slot 0 is the current position, slot 1 is home, and slots 2 to 9
 * are presets 1 to 8. init loads the slots from a file of packed ints in the app data directory,
 * and store writes all ten back. setMode turns a numeric code into a save or recall of home or a
 * preset. Saving first reads the live position from the communicator into slot 0; recalling sends
 * a stored slot to the device and copies it into slot 0.
 */
package com.ralbeto.uvc.uvccameradelegate;

import android.content.Context;
import android.util.Log;

import com.ralbeto.uvc.ptzfcommunicator.IPTZFCommunicator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class XUControl {
    private IPTZFCommunicator mPTZFCommunicator = null;
    private Context mContext;
    private static final String strXUFileName = "/XUData";
    private static final String TAG = "XUControl";
    /**
     * Static, so every instance shares these slots. The elements stay null until init fills them,
     * and the other methods dereference them.
     */
    private static PTValue[] mPTValue = new PTValue[10];

    XUControl(Context context,IPTZFCommunicator com){
        mPTZFCommunicator = com;
        mContext = context;
    }

    public void init() {
        try {
            // Slots are zero-filled first, so any slot not present in the file stays at 0,0,0,
            // which isHomeSet treats as unset.
            for (int i = 0; i < 10; i++)
                mPTValue[i] = new PTValue(0,0,0);

            File dataDir = mContext.getDataDir();
            int index = 0;

            if (dataDir.exists()) {
                String SettingFilePath = dataDir.getAbsolutePath() + strXUFileName;
                // If the file is missing, the resulting FileNotFoundException is an IOException:
                // it is printed below and the slots stay zero.
                FileInputStream fos = new FileInputStream(SettingFilePath);
                DataInputStream dos = new DataInputStream(fos);
                try {
                    // Each record is three big-endian ints (Pan, Tilt, Zoom), 12 bytes in total.
                    // Reading continues while bytes remain, so store's ten records make up 120
                    // bytes.
                    while (dos.available() > 0) {
                        mPTValue[index].Pan = dos.readInt();
                        mPTValue[index].Tilt= dos.readInt();
                        mPTValue[index].Zoom = dos.readInt();
                        index++;
                    }
                } finally {
                    dos.close();
                }
            }
        } catch (IOException e) {
            System.out.println("IOException : " + e);
        }
    }

    public void store(){
        try {
            File dataDir = mContext.getDataDir();

            // Without a data directory nothing is written and the file on disk is left as it was.
            if (!dataDir.exists()) {
                return;
            } else {
                String SettingFilePath = dataDir.getAbsolutePath() + strXUFileName;
                FileOutputStream fos = new FileOutputStream(SettingFilePath);
                DataOutputStream dos = new DataOutputStream(fos);
                try {
                    for (int i =0; i<10;i++){
                        dos.writeInt(mPTValue[i].Pan);
                        dos.writeInt(mPTValue[i].Tilt);
                        dos.writeInt(mPTValue[i].Zoom);
                    }
                } finally {
                    dos.close();
                }
            }
        } catch (IOException e) {
            System.out.println("IOException : " + e);
        }
    }

    public void setMode(int value){
        // Codes map as follows: 1 saves home, 2 recalls home, 4 to 11 save presets 1 to 8, and 12
        // to 19 recall presets 1 to 8. For example, 7 becomes setPosition(4), which fills slot 5,
        // and 15 becomes gotoPosition(4), which reads slot 5. Any other code changes nothing but
        // still triggers the dump.
        switch(value){
            case 1:
                setHome();
                break;
            case 2:
                gotoHome();
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                setPosition(value - 3);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                gotoPosition(value - 11);
                break;
        }
        dumpData();
    }

    public void setPan(int pan){
        // These setters change only the cached current slot; nothing is sent to the device.
        mPTValue[0].Pan = pan;
    }

    public void setTilt(int tilt){
        mPTValue[0].Tilt = tilt;
    }

    public void setZoom(int zoom){
        mPTValue[0].Zoom = zoom;
    }

    public  PTValue getCurrent(){
        return mPTValue[0];
    }

    public PTValue getHome() {
        return mPTValue[1];
    }

    public boolean isHomeSet(){
        // Home counts as unset only when all three values are zero, so a home saved at exactly
        // 0,0,0 also reports false.
        if(mPTValue[1].Pan ==0 &&mPTValue[1].Tilt ==0 &&mPTValue[1].Zoom ==0){
            return false;
        }
        return true;
    }

    public PTValue setHome() {
        // If there is no communicator or the query throws, slot 0 keeps its last cached values,
        // and those become home.
        queryCurrentPosition();
        mPTValue[1].setValue(mPTValue[0]);
        Log.d(TAG, "setHome: PT (" + mPTValue[0].Pan + "," + mPTValue[0].Tilt + "," + mPTValue[0].Zoom + ")"  );
        return mPTValue[0];
    }

    public PTValue gotoHome() {
        // Slot 0 takes the home values before the move is sent, so getCurrent shows the target
        // even if the move fails.
        mPTValue[0].setValue(mPTValue[1]);
        Log.d(TAG, "gotoHome: PT (" + mPTValue[0].Pan + "," + mPTValue[0].Tilt+ "," + mPTValue[0].Zoom + ")"  );
        gotoPostion(mPTValue[0]);
        return mPTValue[0];
    }

    public PTValue setPosition(int index) {
        queryCurrentPosition();
        // Preset n lives in slot n + 1, e.g. preset 1 in slot 2 and preset 8 in slot 9. The live
        // position is queried even when the index is out of range.
        if (index >= 1 && index <= 8) {
           mPTValue[index + 1].setValue(mPTValue[0]);
            Log.d(TAG, "setPosition: index=" + index + " PTZ (" + mPTValue[0].Pan + "," + mPTValue[0].Tilt + "," + mPTValue[0].Zoom  + ")"  );
        }
        return mPTValue[0];
    }

    public PTValue gotoPosition(int index) {
        if (index >= 1 && index <= 8) {
            // This moves first and then records the target as current, the reverse of the order
            // used in gotoHome.
            gotoPostion(mPTValue[index + 1]);
            mPTValue[0].setValue(mPTValue[index + 1]);
            Log.d(TAG, "gotoPosition: index=" + index + " PT (" + mPTValue[0].Pan + "," + mPTValue[0].Tilt+ "," + mPTValue[0].Zoom + ")"  );

        }
        return mPTValue[0];
    }

    private void queryCurrentPosition() {
        if (null == mPTZFCommunicator) {
            Log.d(TAG, "queryCurrentPosition failed, mPTZFCommunicator is NULL");
            return;
        }
        try {
            mPTValue[0].Pan = mPTZFCommunicator.GetPanAbsCur();
            mPTValue[0].Tilt = mPTZFCommunicator.GetTiltAbsCur();
            mPTValue[0].Zoom = mPTZFCommunicator.GetZoomCur();
            Log.d(TAG, "queryCurrentPosition: (" + mPTValue[0].Pan +"," + mPTValue[0].Tilt+ "," + mPTValue[0].Zoom  + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean gotoPostion(PTValue position) {
        // 32-bit pan and 32-bit tilt are concatenated into a 64-bit value
        long PTSeconds = ((long)position.Pan) << 32;
        // The mask keeps a negative Tilt from sign-extending into the Pan half; for example, Pan 1
        // and Tilt -1 give 0x00000001FFFFFFFF.
        PTSeconds |= position.Tilt & 0xffffffffL;
        Log.d(TAG, "mPtzHal.SetPanTiltAbsCur to (" + position.Pan  + "," + position.Tilt+ ")");
        if (null == mPTZFCommunicator) {
            Log.d(TAG, "setPT failed, mPTZFCommunicator is NULL");
            return false;
        }
        try {
            Log.d(TAG, "mPanTiltSeconds = " + Long.toHexString(PTSeconds));
            // Pan/tilt and zoom go out as two separate calls. Their results are only logged, and
            // an exception is printed, so the method returns false only when there is no
            // communicator.
            int step = mPTZFCommunicator.SetPanTiltAbsCur(PTSeconds);
            Log.d(TAG, "mPtzHal.SetPanTiltAbsCur to " + PTSeconds + " return " + step);
            step = mPTZFCommunicator.setZoom(position.Zoom);
            Log.d(TAG, "mPtzHal.setZoom to " + position.Zoom + " return " + step);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void dumpData() {
        // Logs all ten slots with their index; setMode calls this after every code, including ones
        // it does not handle.
        for (int i = 0; i < 10; i++)
            Log.d(TAG, i + ": " + "PT (" + mPTValue[i].Pan + "," + mPTValue[i].Tilt + "," + mPTValue[i].Zoom +")");
    }
}

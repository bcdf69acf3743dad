/*
 * Builds the LED light for each LedLightId. getLedLight switches on the id and returns a new
 * LedLight made from three parts: a LedPattern (color, step time, breathing flag, duration), an
 * integer, and for some ids a list of other ids built by getCeaseList. Every call creates fresh
 * objects, so no two lights from this factory share a pattern or a list. Custom lights come only
 * from getCustomLedLight here, because getLedLight has no case for Custom and its default throws.
 * A null id throws NullPointerException from the switch itself, before any case runs.
 */
package com.garnelix.service.ledservice;

import android.graphics.Color;

import com.garnelix.service.models.led.LedLightId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Simple factory class used to create {@link LedLight} instances based on a {@link LedLightId}
 */
public class LedLightFactory
{
    /**
     * Creates a {@link LedLight} instance based on {@param id}.
     * @param id The id of the {@link LedLight} the caller wants to get instantiated
     * @return The instantiated {@link LedLight} based on {@param id}
     */
    LedLight getLedLight(LedLightId id)
    {
        // Switch to the appropriate LedLight based on the requested LedLightId
        switch (id)
        {
            // VideoCall and AudioCall differ only in color, and each names the other one,
            // IncomingCall and CallOnHold in its cease list.
            case VideoCall: {
                int color = Color.WHITE;
                // Step time 0, breathing false and duration 0L; MicMute, AudioCall and both
                // PowerOn cases pass these same three values and differ only in color.
                LedPattern ledPattern = new LedPattern(color, 0, false, 0L);
                return new LedLight(id, ledPattern, 3,
                        getCeaseList(LedLightId.IncomingCall, LedLightId.CallOnHold, LedLightId.AudioCall));
            }
            case AudioCall: {
                int color = Color.rgb(255, 50, 0);
                LedPattern ledPattern = new LedPattern(color, 0, false, 0L);
                return new LedLight(id, ledPattern, 3,
                        getCeaseList(LedLightId.IncomingCall, LedLightId.CallOnHold, LedLightId.VideoCall));
            }
            case MicMute: {
                int color = Color.RED;
                LedPattern ledPattern = new LedPattern(color, 0, false, 0L);
                return new LedLight(id, ledPattern, 5);
            }
            // IncomingCall and CallOnHold share a white breathing pattern and differ only in step
            // time, 200 versus 800; neither passes a cease list.
            case IncomingCall: {
                int color = Color.WHITE;
                LedPattern ledPattern = new LedPattern(color, 200, true, 0L);
                return new LedLight(id, ledPattern, 3);
            }
            case CallOnHold: {
                int color = Color.WHITE;
                LedPattern ledPattern = new LedPattern(color, 800, true, 0L);
                return new LedLight(id, ledPattern, 4);
            }
            // CallEnded is the only case built with a null pattern and carries just a cease list
            // naming all four call ids; LedAnalyticsManager turns that null pattern into an empty
            // JSON object.
            case CallEnded: {
                return new LedLight(id, null, 3,
                        getCeaseList(LedLightId.IncomingCall, LedLightId.VideoCall, LedLightId.CallOnHold, LedLightId.AudioCall));
            }
            // Both PowerOn ids share one color and each names the other in its cease list; beyond
            // that, host mode lists UvcError and the two FWUpdateUsb ids, while device mode lists
            // the four call ids.
            case PowerOnHostMode: {
                int color = Color.rgb(0, 117, 104);
                LedPattern ledPattern = new LedPattern(color, 0, false, 0L);
                return new LedLight(id, ledPattern, 0,
                        getCeaseList(LedLightId.PowerOnDeviceMode, LedLightId.UvcError, LedLightId.FWUpdateUsbConnection, LedLightId.FWUpdateUsbTransfer));
            }
            case PowerOnDeviceMode: {
                int color = Color.rgb(0, 117, 104);
                LedPattern ledPattern = new LedPattern(color, 0, false, 0L);
                return new LedLight(id, ledPattern, 0,
                        getCeaseList(LedLightId.PowerOnHostMode, LedLightId.IncomingCall, LedLightId.VideoCall, LedLightId.CallOnHold, LedLightId.AudioCall));
            }
            case NoLigntsError: {
                int color = Color.rgb(255, 255, 33);
                LedPattern ledPattern = new LedPattern(color, 250, false, 0L);
                return new LedLight(id, ledPattern, 0);
            }
            // The three Bt cases share Color.BLUE and each names the other two in its cease list;
            // they differ in step time and duration: Paired 0 and 2000, PairingMode 500 and 0L,
            // PairingFailed 250 and 2000.
            case BtPaired: {
                int color = Color.BLUE;
                LedPattern ledPattern = new LedPattern(color, 0, false, 2000);
                return new LedLight(id, ledPattern, 1,
                        getCeaseList(LedLightId.BtPairingMode, LedLightId.BtPairingFailed));
            }
            case BtPairingMode: {
                int color = Color.BLUE;
                LedPattern ledPattern = new LedPattern(color, 500, false, 0L);
                return new LedLight(id, ledPattern, 1,
                        getCeaseList(LedLightId.BtPaired, LedLightId.BtPairingFailed));
            }
            case BtPairingFailed: {
                int color = Color.BLUE;
                LedPattern ledPattern = new LedPattern(color, 250, false, 2000);
                return new LedLight(id, ledPattern, 1,
                        getCeaseList(LedLightId.BtPairingMode, LedLightId.BtPaired));
            }
            // UvcError and FatalError use identical red patterns with step time 100 and no cease
            // list; only the integer differs, 90 versus 99.
            case UvcError: {
                int color = Color.RED;
                LedPattern ledPattern = new LedPattern(color, 100, false, 0L);
                return new LedLight(id, ledPattern, 90);
            }
            case FatalError: {
                int color = Color.RED;
                LedPattern ledPattern = new LedPattern(color, 100, false, 0L);
                return new LedLight(id, ledPattern, 99);
            }
            // The USB and HDMI cases form two pairs with one shared color and step time 250.
            // Connected passes duration 2750 and Disconnected 750, and each names its opposite in
            // its cease list.
            case UsbConnected: {
                int color = Color.rgb(0, 234, 208);
                LedPattern ledPattern = new LedPattern(color, 250, false, 2750);
                return new LedLight(id, ledPattern, 90,
                        getCeaseList(LedLightId.UsbDisconnected));
            }
            case UsbDisconnected: {
                int color = Color.rgb(0, 234, 208);
                LedPattern ledPattern = new LedPattern(color, 250, false, 750);
                return new LedLight(id, ledPattern, 90,
                        getCeaseList(LedLightId.UsbConnected));
            }
            case HdmiConnected: {
                int color = Color.rgb(0, 234, 208);
                LedPattern ledPattern = new LedPattern(color, 250, false, 2750);
                return new LedLight(id, ledPattern, 90,
                        getCeaseList(LedLightId.HdmiDisconnected));
            }
            case HdmiDisconnected: {
                int color = Color.rgb(0, 234, 208);
                LedPattern ledPattern = new LedPattern(color, 250, false, 750);
                return new LedLight(id, ledPattern, 90,
                        getCeaseList(LedLightId.HdmiConnected));
            }
            // The five FWUpdate cases share one color, and each cease list names only other
            // FWUpdate ids; for example, FWUpdateUsbConnection lists FWUpdateUsbTransfer and
            // FWUpdateFailed.
            case FWUpdateUsbConnection: {
                int color = Color.rgb(129, 78, 250);
                LedPattern ledPattern = new LedPattern(color, 250, false, 1500);
                return new LedLight(id, ledPattern, 2,
                        getCeaseList(LedLightId.FWUpdateUsbTransfer, LedLightId.FWUpdateFailed));
            }
            // Completed and Failed both pass duration 5000. Completed has step time 0 and Failed
            // 250, and each names the other in its cease list alongside Progress and UsbTransfer.
            case FWUpdateCompleted: {
                int color = Color.rgb(129, 78, 250);
                LedPattern ledPattern = new LedPattern(color, 0, false, 5000);
                return new LedLight(id, ledPattern, 2,
                        getCeaseList(LedLightId.FWUpdateProgress, LedLightId.FWUpdateFailed, LedLightId.FWUpdateUsbTransfer));
            }
            case FWUpdateFailed: {
                int color = Color.rgb(129, 78, 250);
                LedPattern ledPattern = new LedPattern(color, 250, false, 5000);
                return new LedLight(id, ledPattern, 2,
                        getCeaseList(LedLightId.FWUpdateProgress, LedLightId.FWUpdateCompleted, LedLightId.FWUpdateUsbTransfer));
            }
            case FWUpdateUsbTransfer: {
                int color = Color.rgb(129, 78, 250);
                LedPattern ledPattern = new LedPattern(color, 600, false, 0L);
                return new LedLight(id, ledPattern, 2,
                        getCeaseList(LedLightId.FWUpdateFailed, LedLightId.FWUpdateCompleted, LedLightId.FWUpdateProgress));
            }
            // FWUpdateProgress is the only FWUpdate case with breathing on, at step time 1250.
            case FWUpdateProgress: {
                int color = Color.rgb(129, 78, 250);
                LedPattern ledPattern = new LedPattern(color, 1250, true, 0L);
                return new LedLight(id, ledPattern, 2,
                        getCeaseList(LedLightId.FWUpdateFailed, LedLightId.FWUpdateCompleted, LedLightId.FWUpdateUsbTransfer));
            }
            // SleepMode reuses the USB and HDMI color but breathes with step time 2000 and has no
            // cease list.
            case SleepMode: {
                int color = Color.rgb(0, 234, 208);
                LedPattern ledPattern = new LedPattern(color, 2000, true, 0L);
                return new LedLight(id, ledPattern, 1);
            }
            // Solid green with step time 0 and duration 1000, no cease list, and the integer 99
            // that FatalError also uses.
            case RemotePresetStored: {
                int color = Color.GREEN;
                LedPattern ledPattern = new LedPattern(color, 0, false, 1000);
                return new LedLight(id, ledPattern, 99);
            }
            // Reached by any id without a case above, Custom included; the message carries the
            // id's name through string concatenation.
            default:{
                throw new IllegalArgumentException("Unknown LedLightId = " + id);
            }
        }
    }

    /**
     * Creates a {@link LedLight} instance with {@link LedLightId#Custom} as id based on the given parameters.
     * @param color The color {@code int} to set for the custom light
     * @param stepTime An {@code int} indicating the step time
     * @param isBreathing A {@code boolean} indicating whether breathing flag should be set for the light
     * @return The instantiated {@link LedLight} instance
     */
    LedLight getCustomLedLight(int color, int stepTime, boolean isBreathing) {
        // Unlike the fixed cases, duration is always 0L here, while the caller's color, step time
        // and breathing flag are passed through as given.
        LedPattern ledPattern = new LedPattern(color, stepTime, isBreathing, 0L);
        // Custom lights always get the integer 1 and no cease list, whatever pattern the caller
        // supplies.
        return new LedLight(LedLightId.Custom, ledPattern, 1);
    }

    /**
     * Convenience method that generates a mutable {@link List} of {@link LedLightId} from an array of {@link LedLightId}
     * @param array The array of {@link LedLightId} to convert
     * @return The {@link List} generated from {@param array}
     */
    private List<LedLightId> getCeaseList(LedLightId... array)
    {
        // A new ArrayList rather than the fixed-size view from Arrays.asList, so the returned list
        // can grow or shrink; with no arguments it is simply empty.
        List<LedLightId> list = new ArrayList<>();
        list.addAll(Arrays.asList(array));
        return list;
    }
}

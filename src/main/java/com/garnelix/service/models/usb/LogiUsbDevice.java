/*
 * Immutable description of a USB device: an authorized flag, vendor and product ids, interface
 * class, and manufacturer and product strings. It is built through the nested Builder or rebuilt
 * from a Parcel by CREATOR. writeToParcel and the Parcel constructor must keep the same field
 * order: flag byte, two ints, interface name, then the two strings. Equality and hashing use only
 * vid, pid and interface.
 */
package com.garnelix.service.models.usb;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

@SuppressWarnings({"ClassCanBeRecord", "NullableProblems"})
public final class LogiUsbDevice implements Parcelable {
    private final boolean     authorized;
    private final int         vid;
    private final int         pid;
    private final LogiUsbInterface usbInterface;
    private final String      manufacturer;
    private final String      product;
    
    // Reads fields in exactly the order writeToParcel writes them, so reordering either side
    // shifts every later read. The interface is restored by name through valueOf, which throws if
    // the string does not match a constant.
    private LogiUsbDevice(final Parcel in) {
        authorized   = in.readByte() != 0;
        vid          = in.readInt();
        pid          = in.readInt();
        usbInterface = LogiUsbInterface.valueOf(in.readString());
        manufacturer = in.readString();
        product      = in.readString();
    }
    
    private LogiUsbDevice(final Builder builder) {
        authorized   = builder.authorized;
        vid          = builder.vid;
        pid          = builder.pid;
        usbInterface = builder.usbInterface;
        manufacturer = builder.manufacturer;
        product      = builder.product;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags) {
        // The flag is packed into one byte, 1 for true and 0 for false. The reader treats any
        // nonzero byte as true.
        dest.writeByte((byte) (authorized ? 1 : 0));
        dest.writeInt(vid);
        dest.writeInt(pid);
        // The interface is written by name rather than ordinal, so reading it back depends on the
        // constant names matching.
        dest.writeString(usbInterface.name());
        dest.writeString(manufacturer);
        dest.writeString(product);
    }
    
    public boolean getAuthorized() {
        return authorized;
    }
    
    public int getVid() {
        return vid;
    }
    
    public int getPid() {
        return pid;
    }
    
    public LogiUsbInterface getInterface() {
        return usbInterface;
    }
    
    public String getManufacturer() {
        return manufacturer;
    }
    
    public String getProduct() {
        return product;
    }
    
    // Ignores authorized, manufacturer and product: two devices differing only in those fields
    // compare equal.
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final LogiUsbDevice that = (LogiUsbDevice) o;
        return vid == that.vid &&
               pid == that.pid &&
               usbInterface == that.usbInterface;
    }
    
    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal devices always hash alike.
        return Objects.hash(vid, pid, usbInterface);
    }
    
    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // Prints the ids as zero-padded hex, for example vid 1133 becomes 0x046d. Manufacturer and
        // product are left out.
        return "LogiUsbDevice{" +
               authorized +
               ',' + String.format("0x%04x", vid) +
               ',' + String.format("0x%04x", pid) +
               ',' + usbInterface.name() +
               '}';
    }
    
    // Defaults are unauthorized, ids 0, PER_INTERFACE and empty strings. The setters return void,
    // so calls cannot be chained. build copies the current values, so the builder can be changed
    // and reused afterwards.
    public final static class Builder {
        private boolean     authorized   = false;
        private int         vid          = 0;
        private int         pid          = 0;
        private LogiUsbInterface usbInterface = LogiUsbInterface.PER_INTERFACE;
        private String      manufacturer = "";
        private String      product      = "";
        
        public void setAuthorized(final boolean authorized) {
            this.authorized = authorized;
        }
        
        public void setVid(final int vid) {
            this.vid = vid;
        }
        
        public void setPid(final int pid) {
            this.pid = pid;
        }
        
        public void setInterface(final LogiUsbInterface usbInterface) {
            this.usbInterface = usbInterface;
        }
        
        public void setManufacturer(final String manufacturer) {
            this.manufacturer = manufacturer;
        }
        
        public void setProduct(final String product) {
            this.product = product;
        }
        
        public LogiUsbDevice build() {
            return new LogiUsbDevice(this);
        }
    }
    
    // Unparcels through the private Parcel constructor, the only way outside code can create a
    // device without the Builder.
    public final static Parcelable.Creator<LogiUsbDevice> CREATOR = new Parcelable.Creator<LogiUsbDevice>() {
        @NonNull
        @Override
        public LogiUsbDevice createFromParcel(final Parcel in) {
            return new LogiUsbDevice(in);
        }
    
        @NonNull
        @Override
        public LogiUsbDevice[] newArray(final int size) {
            return new LogiUsbDevice[size];
        }
    };
}

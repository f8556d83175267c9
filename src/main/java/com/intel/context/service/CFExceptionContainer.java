/*
 * Wraps a CFException that may be absent so it can travel through a parcel. A Boolean flag is
 * written first, and the exception follows only when the flag is true. readFromParcel reads the
 * same layout back and leaves the exception null when the flag is false.
 */
package com.intel.context.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for an optional CFException.
 */
public class CFExceptionContainer implements Parcelable
{

    private CFException e;
    private boolean set;

    public CFExceptionContainer()
    {
        e = new CFException();
        // A fresh container holds a default exception but reports none, so that exception is never
        // written.
        set = false;
    }

    private CFExceptionContainer(Parcel in)
    {
        readFromParcel(in);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public void setE(CFException e)
    {
        // Passing null clears the flag, so only false is written.
        if (e == null) {
            set = false;
        } else {
            set = true;
        }
        this.e = e;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    { 
        dest.writeValue(new Boolean(set));
        if (set) {
            // writeValue records the class before the parcelable contents, which lets readValue
            // rebuild the exception with CFException's creator.
            dest.writeValue(e);       
        }
    }

    public static final Parcelable.Creator<CFExceptionContainer> CREATOR = new Parcelable.Creator<CFExceptionContainer>() {
        public CFExceptionContainer createFromParcel(Parcel in)
        {
            return new CFExceptionContainer(in);
        }

        public CFExceptionContainer[] newArray(int size)
        {
            return new CFExceptionContainer[size];
        }
    };

    public void readFromParcel(Parcel parcel)
    {
        set = (Boolean)parcel.readValue(Boolean.class.getClassLoader()); 
        if (set) {
            e = (CFException)parcel.readValue(CFException.class.getClassLoader());
        } else {
            e = null;
        }
    }

}

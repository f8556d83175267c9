/*
 * Carries the outcome of a subscription request across a parcel: an action code saying what was
 * attempted, a status code saying how it ended, and a message. Both codes are stored as plain ints
 * taken from the nested enums' getCode. The parcel layout is message, action code, then status
 * code, and it is read back in that order.
 */
package com.intel.context.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable state of a subscription action.
 */
public class CFSubscriptionState implements Parcelable
{
    /**
     * Codes match the ordinals.
     */
    public enum CFActionCode
    {
        ACODE_ADD_ITEM_OBSERVER(0), 
        ACODE_REMOVE_ITEM_OBSERVER(1),
        ACODE_REMOVE_ALL_ITEM_OBSERVER(2),
        ACODE_IDENTIFIER_NOT_AVAILABLE(3),
        ACODE_UNDEFINED_ACTION_CODE(4);

        private int code;
        CFActionCode(int c)
        {
            code = c;
        }

        public int getCode()
        {
            return code;
        }
    };

    public enum CFActionStatus
    {
        ASTATUS_SUBSCRIPTION_OK(0), 
        ASTATUS_SUBSCRIPTION_REMOVED_OK(1),
        ASTATUS_ALL_SUBSCRIPTION_REMOVED_OK(2), 
        ASTATUS_START_FRAMEWORK_OK(3), 
        ASTATUS_SUBSCRIPTION_ERROR(4), 
        ASTATUS_SUBSCRIPTION_REMOVED_ERROR(5),
        ASTATUS_SOURCE_NOT_ACTIVATED(6), 
        ASTATUS_ALL_SUBSCRIPTION_REMOVED_ERROR(7), 
        ASTATUS_ACTIVATING_CONTEXT_ERROR(8), 
        ASTATUS_LOADING_CONTEXT_ERROR(9), 
        ASTATUS_IDENTIFIER_NOT_AVAILABLE(10),
        ASTATUS_UNDEFINED_ACTION_STATUS(11);

        private int code;
        CFActionStatus(int c)
        {
            code = c;
        }

        public int getCode()
        {
            return code;
        }
    };

    /**
     * These public fields hold raw ints, so a value read from a parcel is kept even if no enum
     * constant has that code.
     */
    public String message;
    public int action_code;
    public int status_code;

    public CFSubscriptionState()
    {
        message = new String("Empty default message");
        // A new state is marked undefined for both codes until the fields are filled in.
        action_code = CFActionCode.ACODE_UNDEFINED_ACTION_CODE.getCode();
        status_code = CFActionStatus.ASTATUS_UNDEFINED_ACTION_STATUS.getCode();
    }

    private CFSubscriptionState(Parcel in)
    {
        // These defaults are overwritten at once by readFromParcel.
        action_code = CFActionCode.ACODE_UNDEFINED_ACTION_CODE.getCode();
        status_code = CFActionStatus.ASTATUS_UNDEFINED_ACTION_STATUS.getCode();
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(this.message);
        out.writeInt(this.action_code);
        out.writeInt(this.status_code);
    }

    public static final Parcelable.Creator<CFSubscriptionState> CREATOR = new Parcelable.Creator<CFSubscriptionState>() {
        public CFSubscriptionState createFromParcel(Parcel in)
        {
            return new CFSubscriptionState(in);
        }

        public CFSubscriptionState[] newArray(int size)
        {
            return new CFSubscriptionState[size];
        }
    };

    private void readFromParcel(Parcel in)
    {
        message = in.readString();
        action_code = in.readInt();
        status_code = in.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}

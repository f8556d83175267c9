/*
 * Checks that CFException, CFExceptionContainer and CFSubscriptionState keep their fields through
 * a Parcel. roundTrip writes a value, rewinds and reads it back through the type's CREATOR. The
 * container cases also read the written parcel by hand to check its layout.
 */
package com.intel.context.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelableTest
{
    /**
     * The parcel is recycled in finally, so it goes back to the pool even when reading throws.
     */
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator)
    {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            // Without rewinding, the creator would start reading at the end of the written data.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void exceptionAndStatesCrossAsParcels()
    {
        CFException sent = new CFException("no such item", CFException.Source.CFERROR_SRC_SOURCE,
                CFException.ErrorCode.CFERROR_NOT_FOUND);
        CFException got = roundTrip(sent, CFException.CREATOR);
        assertEquals("no such item", got.getMessage());
        assertEquals(CFException.Source.CFERROR_SRC_SOURCE, got.source);
        assertEquals(CFException.ErrorCode.CFERROR_NOT_FOUND, got.errCode);

        CFExceptionContainer unset = roundTrip(new CFExceptionContainer(), CFExceptionContainer.CREATOR);
        Parcel parcel = Parcel.obtain();
        unset.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertFalse((Boolean) parcel.readValue(Boolean.class.getClassLoader()));
        // An empty container writes only a false flag; once that Boolean is read, nothing is left.
        assertEquals(0, parcel.dataAvail());
        parcel.recycle();

        CFExceptionContainer set = new CFExceptionContainer();
        set.setE(sent);
        parcel = Parcel.obtain();
        // A set container, after a round trip, writes a true flag followed by the exception as a
        // parcel value.
        roundTrip(set, CFExceptionContainer.CREATOR).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertTrue((Boolean) parcel.readValue(Boolean.class.getClassLoader()));
        CFException inside = (CFException) parcel.readValue(CFException.class.getClassLoader());
        assertEquals("no such item", inside.getMessage());
        assertEquals(CFException.ErrorCode.CFERROR_NOT_FOUND, inside.errCode);
        parcel.recycle();

        CFSubscriptionState state = new CFSubscriptionState();
        state.message = "subscribed";
        state.action_code = CFSubscriptionState.CFActionCode.ACODE_ADD_ITEM_OBSERVER.getCode();
        state.status_code = CFSubscriptionState.CFActionStatus.ASTATUS_SUBSCRIPTION_OK.getCode();
        CFSubscriptionState back = roundTrip(state, CFSubscriptionState.CREATOR);
        assertEquals("subscribed", back.message);
        // Both codes are expected as 0 after the round trip.
        assertEquals(0, back.action_code);
        assertEquals(0, back.status_code);
    }
}

/*
 * Exception passed between the client and the context framework. It carries a message, the part
 * that raised it (Source) and an error code, and each enum value has a numeric code. It is
 * Parcelable so it can cross a Binder call. writeToParcel writes the source code, the error code
 * and the message in that order, and readFromParcel reads them back in the same order, mapping
 * numbers to constants by ordinal.
 */
package com.intel.context.service;

import android.os.Parcel;
import android.os.Parcelable;

public class CFException extends Exception implements Parcelable
{
    /**
     * Each code equals the constant's ordinal, which setSource(int) relies on.
     */
    public enum Source
    {
        CFERROR_SRC_UNKNOWN(0),
        CFERROR_SRC_FRAMEWORK(1),
        CFERROR_SRC_SOURCE(2),
        CFERROR_SRC_INTERFACE(3),
        CFERROR_SRC_TRANSPORT(4),
        CFERROR_SRC_FRAMEWORK_POLICYENGINE(5),
        CFERROR_SRC_FRAMEWORK_STORE(6),
        CFERROR_SRC_FRAMEWORK_HISTORICALENGINE(7);

        private int code;
        Source(int c)
        {
            code = c;
        }

        public int getCode()
        {
            return code;
        }
    }

    /**
     * Codes equal ordinals here too, so setErrCode(int) finds the matching constant.
     */
    public enum ErrorCode
    {
        CFERROR_SUCCESS(0),
        CFERROR_INTERNAL(1),
        CFERROR_NOT_IMPLEMENTED(2),
        CFERROR_INVALID_PARAM(3),
        CFERROR_NOT_FOUND(4),
        CFERROR_MEMORY_ALLOC_FAILED(5),
        CFERROR_NOT_INITIALIZED(6),
        CFERROR_ACCESS_DENIED(7),
        FREE(8),
        CFERROR_CLIENT_NO_POLICIES_MATCH(9),
        CFERROR_POLICY_NOSETID(10),
        CFERROR_POLICY_FORMAT(11),
        CFERROR_POLICY_NOID(12),
        CFERROR_POLICY_NORESOURCE(13),
        CFERROR_FATAL_ERROR(14),
        CFERROR_ACCESS_DENIED_ERROR_DB(15),
        CFERROR_INVALID_CREDENTIALS(16),
        CFERROR_ACCESS_NOT_DEFINED(17);

        private int code;
        ErrorCode(int c) 
        {
            code = c;
        }

        public int getCode()
        {
            return code;
        }
        
    }

    public String message;

    public Source source;

    public ErrorCode errCode;

    /**
     * Sets the source from its ordinal.
     */
    public void setSource(int n)
    {
        Source[] names = Source.values();
        // An n outside 0 to 7 throws ArrayIndexOutOfBoundsException.
        source = names[n];
    }

    /**
     * Sets the error code from its ordinal.
     */
    public void setErrCode(int n)
    {
        ErrorCode[] names = ErrorCode.values();
        // Valid values of n are 0 to 17; any other throws ArrayIndexOutOfBoundsException.
        errCode = names[n];
    }

    public void setSource(Source source) 
    {
        this.source = source;
    }

    public void setErrCode(ErrorCode errCode)
    {
        this.errCode = errCode;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public CFException()
    {
        super();
        // The defaults mark an exception with no origin and CFERROR_SUCCESS until the setters are
        // used, as activateContext does.
        message = new String("Empty default exception");
        source = Source.CFERROR_SRC_UNKNOWN;
        errCode = ErrorCode.CFERROR_SUCCESS;
    }

    public CFException(String message, Source source, ErrorCode errCode)
    {
        super();
        this.message = message;
        this.source = source;
        this.errCode = errCode;
    }

    private CFException(Parcel in) 
    {
        // Defaults are set first; readFromParcel then replaces them from the parcel.
        source = Source.CFERROR_SRC_UNKNOWN;
        errCode = ErrorCode.CFERROR_SUCCESS;
        readFromParcel(in);
    }

    /**
     * Returns the public message field; the constructors never pass a message to Throwable.
     */
    public String getMessage()
    {
        return this.message;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.source.getCode());
        dest.writeInt(this.errCode.getCode());
        dest.writeString(this.message);
    }

    public static final Parcelable.Creator<CFException> CREATOR = new Parcelable.Creator<CFException>()
    {
        public CFException createFromParcel(Parcel in)
        {
            return new CFException(in);
        }

        public CFException[] newArray(int size)
        {
            return new CFException[size];
        }
    };

    public void readFromParcel(Parcel in)
    {
        // Reads must follow the order writeToParcel writes: source code, error code, then message.
        int source_code = in.readInt(); 
        int errCode_code = in.readInt(); 

        setErrCode(errCode_code);
        setSource(source_code);

        source.code = source_code;
        errCode.code = errCode_code;
        message = in.readString();
    }

    @Override
    public int describeContents() 
    {
        return 0;
    }
}

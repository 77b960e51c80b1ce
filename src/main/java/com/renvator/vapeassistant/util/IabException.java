package com.renvator.vapeassistant.util;

/**
 * Exception thrown when something goes wrong with in-app billing.
 * An IabException has associated with it an IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
    /**
     * Holds the result this exception was built from; the message passed to Exception comes from
     * r.getMessage().
     */
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    /**
     * r must not be null, because its message is read before the superclass is constructed.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }


    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() { return mResult; }
}

/*
 * A Volley error that can also carry an integer status, which PaserRequest fills with a parse
 * error code and reads back when it maps errors.
 */
package cn.lannedor.flygift.net;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class PaserError extends VolleyError{
    /**
     * Stays -1 unless the status-and-message constructor is used.
     */
    private int mStatus = -1;

    public PaserError() {
        super();
    }

    public PaserError(int status,String message) {
        super(message);
        mStatus = status;
    }

    public PaserError(NetworkResponse response) {
        super(response);
    }

    public PaserError(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
    }

    public PaserError(Throwable cause) {
        super(cause);
    }

    public int getStatus() {
        return mStatus;
    }
}

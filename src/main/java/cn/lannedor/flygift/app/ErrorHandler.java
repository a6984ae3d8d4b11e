package cn.lannedor.flygift.app;

import android.os.Handler;

/**
 * Receives a request's failure from PaserRequest: what = status, obj = message.
 */
public class ErrorHandler extends Handler {
}

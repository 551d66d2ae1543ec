/*
 * Handler that routes messages to the FormActivity by their what code: 1 updates the view, 2 goes
 * to handleMessage and 3 stops looper message logging. loggingState 0 asks for logging to start on
 * the next message, and 1 means it is on.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.util.LogPrinter;

public final class UiMessageHandler extends Handler {
    static final int LOG_UNKNOWN = -1;
    private FormActivity activity;
    private int loggingState = LOG_UNKNOWN;

    public UiMessageHandler(FormActivity formActivity) {
        this.activity = formActivity;
    }

    @Override // android.os.Handler
    public final void handleMessage(Message msg) {
        if (this.loggingState == 0) {
            getLooper().setMessageLogging(new LogPrinter(2, "UIMsgQ"));
            this.loggingState = 1;
        }
        switch (msg.what) {
            case 1:
                this.activity.updateView(msg);
                return;
            case 2:
                // Pending copies of message 2 are dropped, so a burst of them yields one
                // handleMessage call.
                if (hasMessages(2)) {
                    removeMessages(2);
                }
                this.activity.handleMessage(msg);
                return;
            case 3:
                if (this.loggingState == 1) {
                    getLooper().setMessageLogging(null);
                    this.loggingState = LOG_UNKNOWN;
                    return;
                }
                return;
            default:
                return;
        }
    }
}

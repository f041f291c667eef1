/*
 * Callback contract LogSubmitManager uses to report a finished run or an invalid-start failure,
 * echoing back the request dates and command.
 */
package com.lorrofen.ecarelink.log_new;

import com.lorrofen.ecarelink.utilities.Command;

import java.util.Date;

public interface LogSubmitObserver {
    void onCompleted(Date otaDt, Date start, Date end, Command.Commands commands);
    void onFail(Date otaDt, Date start,Date end, String msg, Command.Commands command);
}

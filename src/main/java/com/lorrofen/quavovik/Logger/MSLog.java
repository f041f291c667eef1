/*
 * Single-line log entry stamped when constructed. toString gives the date as yyyyMMddHHmmss, the
 * type padded to 20 characters, and the message. The subclass reuses date, type and dtf.
 */
package com.lorrofen.quavovik.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MSLog {

    private static final String LOG_FORMAT = "Date : %1$s | Type : %2$20s | Msg : %3$s";

    public static final SimpleDateFormat dtf = new SimpleDateFormat("yyyyMMddHHmmss");
    public static final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
    /**
     * Set at construction, so the stamp marks creation, not writing.
     */
    protected Date date = new Date();
    protected String type;

    private String msg;

    public MSLog(String paramType, String paramMsg) {
        type = paramType;
        msg = paramMsg;
    }


    @Override
    public String toString() {

        return String.format(LOG_FORMAT,dtf.format(date),type,msg);
    }



}

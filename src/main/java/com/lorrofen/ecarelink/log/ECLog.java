/*
 * Holds one log entry: a caller-supplied type and message plus the construction moment formatted
 * with DateFormat.sdf_datetime; values are set once and only read through getters.
 */
package com.lorrofen.ecarelink.log;

import com.lorrofen.common.log.IMLog;
import com.lorrofen.common.utilities.DateFormat;

/**
 * ECLog is implement by IMLog
 */
public class ECLog extends IMLog {
    private String Type= "Log";
    private String Date ;
    private String Msg;
    public ECLog(String type, String msg)
    {
        Date = DateFormat.sdf_datetime.format(new java.util.Date());
        Msg = "";
        Type = type;
        Msg = msg;
    }

    public String getType() {
        return Type;
    }

    public String getDate() {
        return Date;
    }

    public String getMsg() {
        return Msg;
    }
}

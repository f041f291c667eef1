package com.lorrofen.common.log;

import com.lorrofen.common.utilities.DateFormat;

import java.util.Date;

public  class MLogBasic extends IMLog {

    private String Type = "Log";
    /**
     * The timestamp is taken when the entry is constructed, formatted with the shared datetime
     * format.
     */
    private String Date = DateFormat.sdf_datetime.format(new Date());
    private String Msg = "";

    public MLogBasic(String type, String msg) {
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

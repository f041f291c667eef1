/*
 * Multi-line entry: the header matches the single-message form, then each array element follows on
 * its own line. A null array yields only the header.
 */
package com.lorrofen.quavovik.Logger;

import java.util.Date;

public class MSArrayLog extends MSLog {

    private static final String LOG_FORMAT = "Date : %1$s | Type : %2$20s | Msg : \n";
    private String[] msg;

    public MSArrayLog(String paramType, String[] paramMsg) {
        super(paramType, null);

        date = new Date();
        type = paramType;
        msg = paramMsg;
    }

    @Override
    public String toString() {

        // Type is right-aligned in 20 characters; for example, "Net" gets 17 leading spaces.
        StringBuilder b = new StringBuilder(String.format(LOG_FORMAT, dtf.format(date), type));

        if(msg != null) {
            for(String m: msg){
                b.append(m + "\n");
            }
        }

        return b.toString();
    }
}

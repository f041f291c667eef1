/*
 * Contract for producing a message from a Bundle and Context, either as a string or a JSONObject.
 */
package com.lorrofen.ecarelink.messager;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

public interface MessageGenerator {
	String getContent(Bundle info,Context context);
    JSONObject getJSONContent(Bundle info,Context context);
}

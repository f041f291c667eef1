package com.lorrofen.common.http;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class HttpPostRequest extends HttpRequest {

    /**
     * Does no work. run() still calls release(), which returns the controller to IDLE.
     */
    @Override
    public void doRequest() throws FileNotFoundException, MalformedURLException, IOException {
    }

}

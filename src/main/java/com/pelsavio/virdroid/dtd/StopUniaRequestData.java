package com.pelsavio.virdroid.dtd;

import com.pelsavio.virdroid.SafeMobileApplication;

/**
 * Request body that stops the user's unia session. It sends the same username and token as the
 * check request, to its own endpoint.
 */
public class StopUniaRequestData extends CheckUniaRequestData {

    @Override
    public String getRequestURL() {
        return SafeMobileApplication.sURLConfig.getStopUniaURL();
    }
}

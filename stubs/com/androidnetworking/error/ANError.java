/* Stand-in for the com.androidnetworking library's request error (see AndroidNetworking). */
package com.androidnetworking.error;

public class ANError extends Exception {

    public ANError(Throwable cause) {
        super(cause);
    }
}

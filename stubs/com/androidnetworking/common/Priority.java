/* Stand-in for the com.androidnetworking library's request priority (see AndroidNetworking). */
package com.androidnetworking.common;

public enum Priority {
    HIGH
}

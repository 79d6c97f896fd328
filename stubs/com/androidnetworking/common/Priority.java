// Stand-in for the networking library (see README): only the priority the app asks for.
package com.androidnetworking.common;

public enum Priority {
    HIGH
}

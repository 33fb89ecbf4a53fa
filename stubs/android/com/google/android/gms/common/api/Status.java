// Stand-in for Google Play services' Status (not the real SDK): the outcome code of a call, shown
// by toString as "Status{statusCode=<name>, resolution=null}".
package com.google.android.gms.common.api;

public final class Status {

    private final int statusCode;
    private final String statusName;

    public Status(int statusCode, String statusName) {
        this.statusCode = statusCode;
        this.statusName = statusName;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + (statusName != null ? statusName : String.valueOf(statusCode))
                + ", resolution=null}";
    }
}

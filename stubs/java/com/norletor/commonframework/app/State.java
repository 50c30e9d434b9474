// Stand-in for the vendor framework library's app store State: the states an app reports.
package com.norletor.commonframework.app;

public enum State {
    INSTALLED, DELETED, DOWNLOADING, ERROR
}

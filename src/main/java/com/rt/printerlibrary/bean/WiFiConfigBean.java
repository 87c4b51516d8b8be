package com.rt.printerlibrary.bean;

import util.StringFormat;

public class WiFiConfigBean {

    public String ip;
    public int port;

    @Override
    public String toString() {
        return StringFormat.format(new StringBuilder().append(ip).append(":"), port, " ");
    }

    /**
     * Stores both values as given; neither ip nor port is checked.
     */
    public WiFiConfigBean(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
}

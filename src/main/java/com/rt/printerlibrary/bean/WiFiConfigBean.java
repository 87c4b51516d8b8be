/*
 * Holds a host address and port; toString formats them as ip:port followed by a trailing space.
 */
package com.rt.printerlibrary.bean;


public class WiFiConfigBean {

    public String ip;
    public int port;

    @Override
    public String toString() {
        return new StringBuilder().append(ip).append(":").append(port).append(" ").toString();
    }

    public WiFiConfigBean(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
}

/*
 * One list row for IpAdapter. The one-argument constructor makes a HEADER and the two-argument one
 * takes a type, both setting icons and count to -1. The four-argument constructor keeps the
 * default ITEM.
 */
package com.pelsatro.net.pingpingping;

public class Model {

    final static public int ITEM = 0;
    final static public int HEADER = 1;
    final static public int TEXT = 2;
    /**
     * Picks the row layout; ITEM is the default, and the two short constructors override it.
     */
    int type = ITEM;

    int pingStatus, tcpStatus;
    String title;
    String extras = "";
    int count;

    public Model(String title) {
        this(title, -1, -1, -1);
        type = HEADER;
    }

    public Model(String title, int type) {
        this(title, -1, -1, -1);
        this.type = type;
    }

    public Model(String title, int pingIcon, int tcpIcon, int count) {
        this.tcpStatus = tcpIcon;
        this.pingStatus = pingIcon;
        this.title = title;
        this.count = count;
    }


}

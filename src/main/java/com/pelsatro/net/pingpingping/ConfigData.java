/*
 * Declares two string constants naming host address expression keys.
 */
package com.pelsatro.net.pingpingping;

public class ConfigData {

    public static final String HOST_IP_EXPR = "host_ip_expr";
    public static final String HOST_IP_EXPR_RECENT = "host_ip_expr_recent";

}

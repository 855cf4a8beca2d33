/*
 * Mutable static settings: a logging flag, off by default, plus server address and port strings,
 * normal and debug, and MY_PART.
 */
package es.obnotix.stayWeex.appframework.constants;

public class ConstantsIgnore {

    public static boolean Logger_Visble = false;

    public static String MY_IP ="https://backend.example";
    public static String MY_IP_DEBUG ="";
    public static String MY_PORT ="";
    public static String MY_PORT_DEBUG ="";
    public static String MY_PART ="";

}

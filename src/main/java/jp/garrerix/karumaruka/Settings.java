package jp.garrerix.karumaruka;

public class Settings {

    /**
     * The game server, ending in '/'. By default the stand-in in stubs/ on this machine.
     */
    public String serverURL = "http://localhost:8080/";
    /**
     * The download CGI's name under serverURL.
     */
    public String serverCgi = "download.cgi";
}

package com.dornemex.bos;

import com.dornemex.bos.dao.IObjectPK;

import java.io.Serializable;
import java.util.Locale;

/**
 * Stand-in for the host's call context: the caller, the solution, the data center (AIS) whose
 * database is used, the locale and the user name.
 */
public class Context implements Serializable {
    private IObjectPK caller;
    private String solution;
    private String ais;
    private Locale locale;
    private String userName;

    public Context() {
    }

    public Context(IObjectPK caller, String solution, String ais, Locale locale) {
        this.caller = caller;
        this.solution = solution;
        this.ais = ais;
        this.locale = locale;
    }

    public IObjectPK getCaller() {
        return caller;
    }

    public String getSolution() {
        return solution;
    }

    public String getAIS() {
        return ais;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}

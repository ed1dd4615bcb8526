package com.dornemex.bos;

import com.dornemex.bos.dao.IObjectPK;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the host's call context: the caller, the solution, the data center (AIS) whose
 * database is used, the locale and the user name, plus named attributes.
 */
public class Context implements Serializable {
    private IObjectPK caller;
    private String solution;
    private String ais;
    private Locale locale;
    private String userName;
    private final Map<String, Object> attributes = new HashMap<String, Object>();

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

    public void setCaller(IObjectPK caller) {
        this.caller = caller;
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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Object get(String name) {
        return attributes.get(name);
    }

    public void put(String name, Object value) {
        attributes.put(name, value);
    }
}

package com.dornemex.bos.service.message;

/**
 * Stand-in for the host's message: a set of named headers.
 */
public interface Message {
    String getStringHeader(String name);

    void setStringHeader(String name, String value);

    /** A missing header reads as 0. */
    int getIntHeader(String name);

    void setIntHeader(String name, int value);

    /** The value set for that locale, else the plain header of that name. */
    String getLocaleStringHeader(String name, java.util.Locale locale);

    void setLocaleStringHeader(String name, String value, java.util.Locale locale);

    void setBooleanHeader(String name, boolean value);

    /** The message's domain (module), kept as the header "domain". */
    void setDomian(String domain);
}

package com.dornemex.bos.service.job.util;

import com.dornemex.util.Configuration;
import com.dornemex.util.ConfigurationItem;

/**
 * Stand-in for the host's configuration reader: the property of a top item of the host
 * configuration (util.Configuration); null when either is missing.
 */
public final class Config {
    private Config() {
    }

    public static String getString(String item, String property) {
        ConfigurationItem ci = Configuration.getInstance().getConfigItem(item);
        return ci == null ? null : ci.getProperty(property);
    }
}

package com.dornemex.util;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the host's configuration: the XML file named by the setting "host.config" (else
 * host-config.xml on the class path), read when first asked for and again by reload().
 */
public final class Configuration {
    private static Configuration instance;

    private final ConfigurationItem root;

    private Configuration(ConfigurationItem root) {
        this.root = root;
    }

    public static synchronized Configuration getInstance() {
        if (instance == null) {
            instance = new Configuration(load());
        }
        return instance;
    }

    /** Host part: reads the configuration again (after the setting changed). */
    public static synchronized void reload() {
        instance = null;
    }

    public ConfigurationItem getConfigItem(String name) {
        return root.getChild(name);
    }

    public ConfigurationItem getConfigItemByPath(String path) {
        ConfigurationItem item = root;
        for (String part : path.split("/")) {
            item = item == null ? null : item.getChild(part);
        }
        return item;
    }

    private static ConfigurationItem load() {
        ConfigurationItem top = new ConfigurationItem("configuration");
        try {
            String file = System.getProperty("host.config");
            InputStream in = file != null ? new java.io.FileInputStream(new File(file))
                    : Configuration.class.getResourceAsStream("/host-config.xml");
            if (in == null) {
                return top;
            }
            try {
                Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                fill(top, doc);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("host configuration not readable", e);
        }
        return top;
    }

    private static void fill(ConfigurationItem item, Element el) {
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            item.setProperty(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        NodeList nodes = el.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element) {
                ConfigurationItem child = new ConfigurationItem(n.getNodeName());
                fill(child, (Element) n);
                item.addChild(child);
            }
        }
    }
}

package com.dornemex.bos.service.job.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Stand-in for the host's XML loader: the named file in the instance configuration folder
 * (setting EAS_INSTANCE_CONFIG_PATH), else on the class path; null when neither has it.
 */
public final class Xml {
    private Xml() {
    }

    public static Document load(String name) throws Exception {
        String root = System.getProperty("EAS_INSTANCE_CONFIG_PATH");
        File file = root == null ? null : new File(root, name);
        InputStream in = file != null && file.isFile() ? new FileInputStream(file) : Xml.class.getResourceAsStream("/" + name);
        if (in == null) {
            return null;
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
            in.close();
        }
    }
}

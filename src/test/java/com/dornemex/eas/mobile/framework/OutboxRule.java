package com.dornemex.eas.mobile.framework;

import com.dornemex.host.Outbox;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.rules.ExternalResource;

/** A fresh outbox folder for each test; the messages written to it, read back. */
public class OutboxRule extends ExternalResource {
    File dir;

    protected void before() throws Throwable {
        dir = Files.createTempDirectory("outbox").toFile();
        System.setProperty("host.outbox", dir.getPath());
    }

    protected void after() {
        System.clearProperty("host.outbox");
    }

    /** The one message file whose name ends with "-channel.txt". */
    Map<String, String> only(String channel) throws Exception {
        File[] files = dir.listFiles((d, n) -> n.endsWith("-" + channel + ".txt"));
        if (files.length != 1) {
            throw new AssertionError(channel + " messages: " + Arrays.toString(files));
        }
        Map<String, String> msg = Outbox.read(files[0]);
        files[0].delete();
        return msg;
    }

    byte[] attachment(Map<String, String> msg) throws Exception {
        return Files.readAllBytes(new File(dir, msg.get("Attachment")).toPath());
    }
}

package com.dornemex.host;

import com.dornemex.bos.message.common.KDMessageAttachment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's mail server and message gateway server: an outbox. Each
 * message sent is one text file in the folder of the setting "host.outbox" (default host-outbox
 * under java.io.tmpdir): "Name: value" header lines (channel, from, to, cc, bcc, subject, ...),
 * an empty line, the body. Each attachment is a file beside it, named after the message file
 * and listed in an "Attachment" header.
 */
public final class Outbox {
    private static int sequence;

    private Outbox() {
    }

    public static File folder() {
        File dir = new File(System.getProperty("host.outbox", new File(System.getProperty("java.io.tmpdir"), "host-outbox").getPath()));
        dir.mkdirs();
        return dir;
    }

    /** Writes one message; headers with a null or empty value are left out. */
    public static synchronized File write(String channel, Map<String, String> headers, String body,
            KDMessageAttachment[] attachments) throws IOException {
        File dir = folder();
        String base = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + "-" + (++sequence) + "-" + channel;
        StringBuilder text = new StringBuilder("Channel: ").append(channel).append('\n');
        for (Map.Entry<String, String> h : headers.entrySet()) {
            if (h.getValue() != null && h.getValue().length() > 0) {
                text.append(h.getKey()).append(": ").append(h.getValue().replaceAll("[\r\n]+", " ")).append('\n');
            }
        }
        for (int i = 0; attachments != null && i < attachments.length; i++) {
            if (attachments[i] != null) {
                String name = base + "-" + (i + 1) + "-" + new File(String.valueOf(attachments[i].getName())).getName();
                Files.write(new File(dir, name).toPath(), attachments[i].getData() == null ? new byte[0] : attachments[i].getData());
                text.append("Attachment: ").append(name).append('\n');
            }
        }
        text.append('\n').append(body == null ? "" : body);
        File file = new File(dir, base + ".txt");
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The headers of a message file (several values of one name joined by "; ") and its "body". */
    public static Map<String, String> read(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        int end = text.indexOf("\n\n");
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String line : text.substring(0, end < 0 ? text.length() : end).split("\n")) {
            int colon = line.indexOf(": ");
            if (colon > 0) {
                String name = line.substring(0, colon);
                String old = result.get(name);
                result.put(name, old == null ? line.substring(colon + 2) : old + "; " + line.substring(colon + 2));
            }
        }
        result.put("body", end < 0 ? "" : text.substring(end + 2));
        return result;
    }
}

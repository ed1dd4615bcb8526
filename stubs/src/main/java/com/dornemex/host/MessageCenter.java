package com.dornemex.host;

import com.dornemex.bos.service.message.jms.TextMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the host's message center of a data center. Each message delivered is a row of
 * T_BAS_MESSAGE (id, receivers, time) with its headers in T_BAS_MESSAGEHEADER (a locale header
 * under "name@locale").
 */
public final class MessageCenter {
    private MessageCenter() {
    }

    public static String deliver(String ais, TextMessage msg) throws SQLException {
        String id = UUID.randomUUID().toString();
        try (Connection cn = HostDb.getConnection(ais)) {
            try (PreparedStatement ps = cn.prepareStatement("insert into T_BAS_MESSAGE (FID, FRECEIVER, FCREATEDTIME) values (?, ?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, msg.getStringHeader("receiver"));
                ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                ps.executeUpdate();
            }
            try (PreparedStatement ps = cn.prepareStatement("insert into T_BAS_MESSAGEHEADER (FMSGID, FNAME, FVALUE) values (?, ?, ?)")) {
                for (Map.Entry<String, Object> h : msg.getHeaders().entrySet()) {
                    ps.setString(1, id);
                    ps.setString(2, h.getKey());
                    ps.setString(3, h.getValue() == null ? null : h.getValue().toString());
                    ps.executeUpdate();
                }
            }
        }
        return id;
    }
}

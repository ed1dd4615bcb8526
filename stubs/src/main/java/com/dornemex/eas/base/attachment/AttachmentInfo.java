package com.dornemex.eas.base.attachment;

import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.eas.base.permission.UserInfo;
import com.dornemex.eas.basedata.org.CtrlUnitInfo;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Stand-in for the host's attachment (table T_BAS_ATTACHMENT): names, type, size, the file
 * content (as stored, possibly packed), creator, control unit and the links to its bills.
 */
public class AttachmentInfo extends AbstractObjectValue {
    public String getNumber() {
        return getString("number");
    }

    public void setNumber(String number) {
        setString("number", number);
    }

    public String getName() {
        return getString("name");
    }

    public String getSimpleName() {
        return getString("simpleName");
    }

    public void setSimpleName(String simpleName) {
        setString("simpleName", simpleName);
    }

    public String getDescription() {
        return getString("description");
    }

    public byte[] getFile() {
        return (byte[]) get("file");
    }

    public void setFile(byte[] file) {
        put("file", file);
    }

    public int getSizeInByte() {
        return getInt("sizeInByte");
    }

    public void setSizeInByte(int sizeInByte) {
        setInt("sizeInByte", sizeInByte);
    }

    public String getSize() {
        return getString("size");
    }

    public void setSize(String size) {
        setString("size", size);
    }

    public String getType() {
        return getString("type");
    }

    public void setType(String type) {
        setString("type", type);
    }

    public boolean isIsShared() {
        return getBoolean("isShared");
    }

    public void setIsShared(boolean isShared) {
        setBoolean("isShared", isShared);
    }

    public String getShareRange() {
        return getString("shareRange");
    }

    public void setShareRange(String shareRange) {
        setString("shareRange", shareRange);
    }

    public void setAttachID(String attachID) {
        setString("attachID", attachID);
    }

    public void setBeizhu(String beizhu) {
        setString("beizhu", beizhu);
    }

    public void setAttachType(String attachType) {
        setString("attachType", attachType);
    }

    public void setAttachTypeEnum(AttachmentTypeEnum attachTypeEnum) {
        put("attachTypeEnum", attachTypeEnum);
    }

    public void setRemotePath(String remotePath) {
        setString("remotePath", remotePath);
    }

    public Timestamp getCreateTime() {
        return stamp(get("createTime"));
    }

    public Timestamp getLastUpdateTime() {
        return stamp(get("lastUpdateTime"));
    }

    public UserInfo getCreator() {
        return (UserInfo) link("creator", new UserInfo());
    }

    public UserInfo getLastUpdateUser() {
        return (UserInfo) link("lastUpdateUser", new UserInfo());
    }

    public CtrlUnitInfo getCU() {
        return (CtrlUnitInfo) link("CU", new CtrlUnitInfo());
    }

    /** The bill links this attachment is stored with. */
    public BoAttchAssoCollection getBoAttchAsso() {
        Object c = get("boAttchAsso");
        if (c == null) {
            c = new BoAttchAssoCollection();
            put("boAttchAsso", c);
        }
        return (BoAttchAssoCollection) c;
    }

    public BOSObjectType getBOSType() {
        return new BOSObjectType("B5F0D4C1");
    }

    private static Timestamp stamp(Object v) {
        return v == null || v instanceof Timestamp ? (Timestamp) v : new Timestamp(((Date) v).getTime());
    }

    /** A linked object, or a value holding only its id when just the id was read. */
    private AbstractObjectValue link(String name, AbstractObjectValue shell) {
        Object v = get(name);
        if (v == null || v instanceof AbstractObjectValue) {
            return (AbstractObjectValue) v;
        }
        shell.put("id", v.toString());
        return shell;
    }
}

/*
 * Builds and converts attachment value objects between the stored AttachmentInfo form and the
 * ComplexAttachmentInfo and SimpleAttachmentInfo exchange forms. Loading paths fetch an
 * AttachmentInfo through IAttachment, optionally download its bytes through an FTP facade, and
 * pass it to convertAIToCAI, which also unpacks packed content. Creation paths validate the
 * incoming name or file, fill multilingual texts, size, type and sharing, generate an attachID and
 * link the new record to its business object through a BoAttchAssoInfo. Every method is static;
 * the Context-taking variants resolve texts with the context's locale.
 */
package com.dornemex.eas.base.attachment.util;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.eas.base.attachment.AttachmentCollection;
import com.dornemex.eas.base.attachment.AttachmentInfo;
import com.dornemex.eas.base.attachment.AttachmentTypeEnum;
import com.dornemex.eas.base.attachment.BoAttchAssoInfo;
import com.dornemex.eas.base.attachment.IAttachment;
import com.dornemex.eas.base.attachment.IAttachmentFtpFacade;
import com.dornemex.eas.base.attachment.common.ComplexAttachmentInfo;
import com.dornemex.eas.base.attachment.common.ComplexAttachmentInfoCollection;
import com.dornemex.eas.base.attachment.common.ComplexAttachmentInfoSelector;
import com.dornemex.eas.base.attachment.common.SimpleAttachmentInfo;
import com.dornemex.eas.base.attachment.ftp.AttachmentDownloadClient;
import com.dornemex.eas.base.param.util.MutilLangeToolForParam;
import com.dornemex.eas.common.EASBizException;
import com.dornemex.eas.util.DataZipUtils;
import com.dornemex.eas.util.EASCommonResource;
import com.dornemex.eas.util.client.EASResource;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

public class VariousAttachmentInfoMaker
{
    Logger logger = Logger.getLogger(VariousAttachmentInfoMaker.class.getName());
    /**
     * Copies each non-null field into the complex form, turning dates into strings and creator, CU
     * and updater into their names; sizeInByte and isShared are copied unconditionally.
     */
    private static ComplexAttachmentInfo convertAIToCAI(AttachmentInfo ai) throws BOSException
    {
        ComplexAttachmentInfo cai = new ComplexAttachmentInfo();

        if (ai.getNumber() != null)
            cai.setCode(ai.getNumber());

        try
        {
            byte[] file = ai.getFile();

            // Stored content is packed when its length differs from the recorded size
            if(ai.getFile() != null)
            {
                // The creation methods set sizeInByte to the original content length, so a match
                // means the bytes are raw: with sizeInByte 1000 and 1000 stored bytes they are
                // used as is, while with 400 stored bytes they go through DataZipUtils.unpack.
                if(ai.getSizeInByte() == file.length)
                {
                    cai.setContent(file);
                }
                else
                {
                    cai.setContent(DataZipUtils.unpack(file));
                }
            }

        } catch (IOException e)
        {
            // A failed unpack surfaces as BOSException, matching the method's declared exception.
            throw new BOSException(e);
        }

        if (ai.getCreateTime() != null)
            cai.setCreateTime(ai.getCreateTime().toString());

        if (ai.getCreator() != null)
            cai.setCreatorName(ai.getCreator().getName());

        if (ai.getCU() != null)
            cai.setCuName(ai.getCU().getName());

        if (ai.getDescription() != null)
            cai.setDescription(ai.getDescription());

        if (ai.getSimpleName() != null)
            cai.setExtName(ai.getSimpleName());

        if (ai.getId() != null)
            cai.setId(ai.getId().toString());

        cai.setIsShared(ai.isIsShared());

        if (ai.getName() != null)
            cai.setMainName(ai.getName());

        if (ai.getSize() != null)
            cai.setSizeDesc(ai.getSize());

        cai.setSizeInByte(ai.getSizeInByte());

        if (ai.getType() != null)
            cai.setTypeDesc(ai.getType());

        if (ai.getLastUpdateTime() != null)
            cai.setUpdateTime(ai.getLastUpdateTime().toString());

        if (ai.getLastUpdateUser() != null)
            cai.setUpdatorName(ai.getLastUpdateUser().getName());

        return cai;
    }

    public static ComplexAttachmentInfo makeComplexAttachmentInfo(IAttachment ia,
            IAttachmentFtpFacade iAff, String attchID, ComplexAttachmentInfoSelector cais) throws BOSException,
            EASBizException
    {
        // Fields loaded are those chosen by the caller's selector; content is downloaded by
        // attachment id only when the selector asks for it and the record exists.
        AttachmentInfo ai = (AttachmentInfo) ia.getValue(new ObjectUuidPK(attchID), cais.getInnerSelector());

        if (ai != null)
        {
            if (cais.isHasContent())
            {
                AttachmentDownloadClient downLoadClient = new AttachmentDownloadClient(iAff);
                ai.setFile(downLoadClient.downLoad2tyte(ai.getId().toString()));
            }
        }

        return convertAIToCAI(ai);
    }

    public static ComplexAttachmentInfo makeComplexAttachmentInfo(IAttachment ia,
            IAttachmentFtpFacade iAff, String attchID) throws BOSException,
            EASBizException
    {
        // Selects every field and, for an existing record, always downloads the content, so the
        // result carries the bytes.
        ComplexAttachmentInfoSelector cais = new ComplexAttachmentInfoSelector();
        cais.needAll();

        AttachmentInfo ai = (AttachmentInfo) ia.getValue(new ObjectUuidPK(attchID), cais.getInnerSelector());

        if (ai != null)
        {
            AttachmentDownloadClient downLoadClient = new AttachmentDownloadClient(iAff);
            ai.setFile(downLoadClient.downLoad2tyte(ai.getId().toString()));
        }

        return convertAIToCAI(ai);
    }

    public static AttachmentInfo makeAttachmentInfo(IAttachment ia, String boID, SimpleAttachmentInfo sai)
            throws BOSException, EASBizException
    {
        AttachmentInfo ai = new AttachmentInfo();

        String mainname = sai.getMainName();
        String extname = sai.getExtName();
        String description = sai.getDescription();
        String code = sai.getCode();
        byte[] content = sai.getContent();
        boolean isShared = sai.getIsShared();

        // An extension of exactly "url" marks a link: its main name is checked as a URL instead of
        // checking file content.
        if (extname.equals("url"))
        {
            StringUtil4File.checkURL(ia, boID, mainname);
        }
        else
        {
            StringUtil4File.checkFile(ia, boID, sai, content);
        }

        MutilLangeToolForParam.muti2Obj(mainname, ai, "name");
        MutilLangeToolForParam.muti2Obj(description, ai, "description");

        // Links are never shared, whatever the incoming flag says.
        ai.setIsShared(isShared && !extname.equals("url"));
        String sharedDesc = ai.isIsShared() ? EASResource.getString("yes") : EASResource.getString("no");

        MutilLangeToolForParam.muti2Obj(sharedDesc, ai, "sharedDesc");

        ai.setNumber(code);
        ai.setFile(content);
        ai.setSimpleName(extname);
        ai.setType(extname.equals("url") ? "URL" : StringUtil4File.getFileTypeDescription(extname));
        // Without content, the display size and sizeInByte fall back to the length reported by
        // sai, cast to int for sizeInByte.
        ai.setSize(StringUtil4File.getFileSizeRepresentation(content == null ? sai.getLength() : content.length));

        ai.setSizeInByte(content == null ? (int)sai.getLength() : content.length);
        ai.setShareRange(sai.getShareRange());

        SecureRandom random = new SecureRandom();
        // The attachID is a 17-digit millisecond timestamp followed by a random number from 0 to
        // 9998 appended unpadded, so it is 18 to 21 characters long; e.g. the timestamp plus 42
        // gives 19 characters.
        ai.setAttachID(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + random.nextInt(9999));

        // Adds one association to boID, whose business-object type is taken from the id itself.
        ai.getBoAttchAsso().add(makeBoAttchAssoInfo(boID));
        ai.setBeizhu(sai.getBeizhu());
        ai.setAttachType(sai.getAttachType());
        ai.setAttachTypeEnum(AttachmentTypeEnum.getEnum(sai.getAttachTypeEnum()));
        ai.setRemotePath(sai.getFileUrl());
        return ai;
    }

    /**
     * Context-bound variant that uses ctx's locale for all texts and type descriptions. With no
     * content, the size comes from the length reported in sai, as in the plain variant.
     */
    public static AttachmentInfo makeAppAttachmentInfo(Context ctx, IAttachment ia, String boID, SimpleAttachmentInfo sai)
            throws BOSException, EASBizException
    {
        AttachmentInfo ai = new AttachmentInfo();
        String mainname = sai.getMainName();
        String extname = sai.getExtName();
        String description = sai.getDescription();
        String code = sai.getCode();
        byte[] content = sai.getContent();
        boolean isShared = sai.getIsShared();

        if (extname.equals("url"))
            StringUtil4File.checkURL(ia, boID, mainname);
        else
        {
            // File checks use the context-aware overload; URL checks use the same call as the
            // plain variant.
            StringUtil4File.checkFile(ctx, ia, boID, sai, content);
        }

        MutilLangeToolForParam.muti2Obj(mainname, ai, "name", ctx);

        MutilLangeToolForParam.muti2Obj(description, ai, "description", ctx);

        ai.setIsShared(isShared && !extname.equals("url"));

        String sharedDesc;

        if (ai.isIsShared())
            sharedDesc = EASCommonResource.getString("yes", ctx.getLocale());
        else
            sharedDesc = EASCommonResource.getString("no", ctx.getLocale());

        MutilLangeToolForParam.muti2Obj(sharedDesc, ai, "sharedDesc", ctx);

        ai.setNumber(code);
        ai.setFile(content);
        ai.setSimpleName(extname);

        ai.setType(extname.equals("url") ? "URL" : StringUtil4File.getFileTypeDescription(extname, ctx));

        ai.setSize(StringUtil4File.getFileSizeRepresentation(content == null ? sai.getLength() : content.length, ctx));
        ai.setSizeInByte(content == null ? (int)sai.getLength() : content.length);
        ai.setShareRange(sai.getShareRange());

        // Unlike the plain variant, the attachID here is the timestamp alone, with no random
        // suffix.
        ai.setAttachID(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));

        ai.getBoAttchAsso().add(makeBoAttchAssoInfo(boID, ctx));
        ai.setBeizhu(sai.getBeizhu());
        ai.setAttachType(sai.getAttachType());
        ai.setAttachTypeEnum(AttachmentTypeEnum.getEnum(sai.getAttachTypeEnum()));
        ai.setRemotePath(sai.getFileUrl());
        return ai;
    }

    public static BoAttchAssoInfo makeBoAttchAssoInfo(String boID, Context ctx)
    {
        BoAttchAssoInfo baai = new BoAttchAssoInfo();
        baai.setBoID(boID);
        baai.setAssoType(Resrcs.getString("NewAttachment", ctx.getLocale()));
        // The business-object type comes from parsing boID as a BOSUuid, so boID must be in that
        // format.
        baai.setAssoBusObjType(BOSUuid.read(boID).getType().toString());
        return baai;
    }

    public static BoAttchAssoInfo makeBoAttchAssoInfo(String boID)
    {
        BoAttchAssoInfo baai = new BoAttchAssoInfo();
        baai.setBoID(boID);
        // Same as the Context variant, but the association-type text is resolved without a given
        // locale.
        baai.setAssoType(Resrcs.getString("NewAttachment"));
        baai.setAssoBusObjType(BOSUuid.read(boID).getType().toString());
        return baai;
    }

    public static ComplexAttachmentInfoCollection makeComplexAttachmentInfoCollection(IAttachment ia, String oql)
            throws BOSException
    {
        // Records come from the OQL query and are converted in query order; no download happens
        // here, so any content comes only from what the loaded records already hold.
        AttachmentCollection ac = ia.getAttachmentCollection(oql);
        ComplexAttachmentInfoCollection caic = new ComplexAttachmentInfoCollection();

        int size = ac.size();
        for (int i = 0; i < size; ++i) {
            caic.add(convertAIToCAI(ac.get(i)));
        }
        return caic;
    }
}

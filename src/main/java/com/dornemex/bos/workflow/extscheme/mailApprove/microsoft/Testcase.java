package com.dornemex.bos.workflow.extscheme.mailApprove.microsoft;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.util.encryptalgorithm.DesCrypto;
import com.dornemex.bos.workflow.metas.MailApproveAgentFactory;
import com.dornemex.bos.workflow.metas.MailApproveAgentInfo;
import com.dornemex.bos.workflow.metas.MailApproveState;
import com.dornemex.eas.base.multiapprove.ApproveResult;
import com.dornemex.eas.base.multiapprove.InputType;
import com.dornemex.eas.base.multiapprove.MultiApproveInfo;
import com.dornemex.eas.base.multiapprove.MultiApproveStatusEnum;
import com.dornemex.eas.base.permission.UserFactory;
import com.dornemex.eas.base.permission.UserInfo;
import com.dornemex.eas.common.EASBizException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Testcase {

	public void upload(Context ctx) throws Exception {
		File f = new File("C:\\Users\\sample_user\\Downloads\\approvehtml(1).html");
		FileInputStream fis = new FileInputStream(f);
		byte[] bs = new byte[fis.available()];
		fis.read(bs);
		fis.close();
		
		ApproveNidInfo nid = new ApproveNidInfo();
		nid.setAssignId("a82d53b1-93a4-4069-9d2b-6549e678e5bdWFWKITEM");
		nid.setBillId("UqAdl7AeQAmtkdpLz+Be1Odhc60=");
		MailAttachment ma = new MailAttachment("approvehtml(1).html", "", bs);
		List<MailAttachment> list = new ArrayList<MailAttachment>();
		list.add(ma);
		new AttachmentWorker(ctx, nid, list).work();
	}
	
	
	public void testApprove(Context ctx) throws Exception {
		File f = new File("C:\\Users\\sample_user\\Downloads\\approvehtml(1).html");
		FileReader fr = new FileReader(f, StandardCharsets.UTF_8);
		int data = fr.read();
		StringBuilder sb = new StringBuilder();
		while (data != -1) {
			sb.append((char)data);
			data = fr.read();
		}
		fr.close();
		String html = sb.toString();
		org.jsoup.nodes.Document doc = Jsoup.parse(html);
		String text = doc.getElementsByTag("body").html().replaceAll("&nbsp;", "{{nbsp}}");
		doc = Jsoup.parse(text);		
		text = doc.getElementsByTag("body").text();
		
		if (!text.contains("[[NID]]")) return;
		
		String warn = "CAUTION: External Message! Beware of scam or virus! 外部邮件，谨防诈骗或病毒";
		text = text.replaceFirst(warn, "");
		
		String[] textArray = text.split("------please type your comments above this line------");
		String[] texts = textArray[0].split(" ");
		String approveOpinion = "";
		
		for (String s : texts) {
			approveOpinion += s.replaceAll("\\{\\{nbsp\\}\\}", " ") + "\n";
		}

		textArray = text.split("----Do not edit below this line----");
		String nidStr = textArray[textArray.length - 1];
		String[] nidStrArray = nidStr.split(":");
		ApproveNidInfo nid = new ApproveNidInfo(new DesCrypto().decrypt(null, nidStrArray[nidStrArray.length-2]));
		ObjectUuidPK pk = new ObjectUuidPK(nid.getFid());
		
		MailApproveAgentInfo agentInfo = MailApproveAgentFactory.getLocalInstance(ctx).getValue(pk);
		agentInfo.setRawmail(html);
		agentInfo.setReceivermail("approver@mailhost.example");
		agentInfo.setState(MailApproveState.READ_APPROVE_MAIL);
	}
	
	private String findApproveOpinion(Elements divs) {
		String text = "";
		for (int i=0; i< divs.size(); i++) {
			Element div = divs.get(i);
			String temp = div.text();
			if (temp.contains("------please type your comments above this line------")) {
				break;
			}
			text += temp;
			Elements spans = div.getElementsByTag("span");
			if (spans != null && spans.size() > 0) {
				for (int j=0; j< spans.size(); j++) {
					temp = spans.get(j).text();
					if (temp.contains("------please type your comments above this line------")) {
						break;
					}
					text += temp;
				}
			}
			temp += "\n";
		}
		return text;
	}
	
	private String findApproveNid(Elements divs) {
		for (int i=0; i<divs.size(); i++) {
			String text = divs.get(i).text();
			if (text.contains("[[NID]]:")) {
				return text;
			}
		}
		return null;
	}
	

	private MultiApproveInfo generateApproveInfo(Context ctx, ApproveNidInfo nid, String opinion) throws EASBizException, BOSException {
		MultiApproveInfo info = new MultiApproveInfo();
		info.setAssignment(nid.getAssignId());
		info.setBillId(BOSUuid.read(nid.getBillId()));

		info.setExtendedProperty("businuessObjectId", nid.getBillId());
		info.setExtendedProperty("assignmentID", nid.getAssignId());
		info.setExtendedProperty("isAddNew", "isAddNew");// 标识位
		info.setIsMailNotifyNext(false);
		info.setIsMobelNotifyNext(false);
		info.setOpinion(opinion, new Locale("L1"));
		info.setOpinion(opinion, new Locale("L2"));
		info.setOpinion(opinion, new Locale("L3"));
		info.setIsPass(ApproveResult.getEnum(nid.getApproveResult()));

		info.setHandlerOpinion(Integer.parseInt(nid.getHandlerOpinion()));

		info.setHandlerContent(nid.getHandlerContent());
		info.setStatus(MultiApproveStatusEnum.SUBMIT);

		ObjectUuidPK pk = new ObjectUuidPK(nid.getUserId()); // 用户ID
		UserInfo user = UserFactory.getLocalInstance(ctx).getUserInfo(pk);
		info.setCreator(user);
		info.setLastUpdateUser(user);
		info.setInputType(InputType.EMAIL);
		return info;
	}

}

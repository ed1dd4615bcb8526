package com.dornemex.bos.workflow.extscheme.mailApprove.microsoft;

import com.dornemex.bos.util.encryptalgorithm.DesCrypto;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ResponseEmailContent {
	public static final String LINE1 = "------please type your comments above this line------";

	public static final String LINE1_L2 = "------请在上面空白处输入审批意见------";

	public static final String LINE3 = "----Do not edit below this line----";

	public static final String LINE3_L2 = "----不要编辑或删除下面的信息----";

	public static final String mailNL = "%0D%0A";

	public static String content(String language,String mailAddress,String title, String preNidInfo, String tailNidInfo)   {
		// The title is percent-encoded, so "&", "#" or "%" in it keep the query whole.
		String mailTo="mailto:"+mailAddress
				+"?subject=[Approve]"+URLEncoder.encode(String.valueOf(title), StandardCharsets.UTF_8).replace("+", "%20")+
				"&body=";
		String content="%0D%0A------please type your comments above this line------%0D%0A----Do not edit below this line----%0D%0A";
		DesCrypto des = new DesCrypto();
		String nid = null;
		try {
			nid = des.encrypt(null, preNidInfo+"&"+tailNidInfo);
			String nidLine = "Approve:[[NID]]:"+URLEncoder.encode(nid, "utf-8")+":[[NID]]";
			
			if(tailNidInfo.contains("false")) {
				nidLine = "Reject:[[NID]]:"+URLEncoder.encode(nid, "utf-8")+":[[NID]]";
			}
			
			content+=nidLine;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mailTo+content;
	}
	
}

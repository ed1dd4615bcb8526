/*
 * Builds the HTML fragment that holds an approval mail's reply buttons, keyed by the fragment's
 * element id. buildBtnArea picks a table-row layout or a div layout from the DTO's model style.
 * Both layouts read the MailBtnArea carried by the DTO and render each MailBtn as a link whose
 * href comes from ResponseEmailContent.content. Both number button ids by list position and return
 * a map with a single entry from area id to HTML. The chained setters return this, and the static
 * builders read those fields only through the DTO.
 */
package com.dornemex.bos.workflow.extscheme.mailApprove;

import com.dornemex.bos.workflow.extscheme.mailApprove.microsoft.ResponseEmailContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/** 按钮追加区域 */
public class MailBtnArea {
	/** 按钮区域模板 */
	private static final String btnAreaHtml = "<div id=\"{{approveBtnArea}}\" class=\"subArea\"></div>";

	/**
	 * Row template for the table layout: {{btnListHtml}} becomes one td wrapping a nested button
	 * table, or empty text when there are no buttons.
	 */
	private static final String btnTableAreaHtml = "<tr id=\"{{approveBtnArea}}\"  style=\"border:none;\" bgcolor=\"#F2F9FF\" align=\"left\">\n" +
			"   {{btnListHtml}}   </tr>\n";

	/** 按钮区域id 需要唯一 */
	private String divId;

	/** 按钮追加区域样式 */
	private String btnAreaStyle;

	/** 按钮追加区域标题样式 */
	private String btnTitleStyle;

	/** 按钮追加区域标题 */
	private String btnTitle;

	/** 按钮列表 */
	private List<MailBtn> btnList;

	public String getDivId() {
		return divId;
	}

	public MailBtnArea setDivId(String divId) {
		this.divId = divId;
		return this;
	}

	public String getBtnAreaStyle() {
		return btnAreaStyle;
	}

	public MailBtnArea setBtnAreaStyle(String btnAreaStyle) {
		this.btnAreaStyle = btnAreaStyle;
		return this;
	}

	public String getBtnTitleStyle() {
		return btnTitleStyle;
	}

	public MailBtnArea setBtnTitleStyle(String btnTitleStyle) {
		this.btnTitleStyle = btnTitleStyle;
		return this;
	}

	public String getBtnTitle() {
		return btnTitle;
	}

	public MailBtnArea setBtnTitle(String btnTitle) {
		this.btnTitle = btnTitle;
		return this;
	}

	public List<MailBtn> getBtnList() {
		return btnList;
	}

	public MailBtnArea setBtnList(List<MailBtn> btnList) {
		this.btnList = btnList;
		return this;
	}

	/**
	 * Only a model style of exactly "DIV" (case-sensitive) takes the div layout; any other value,
	 * null included, takes the table layout.
	 */
	public static Map<String, String> buildBtnArea(MailApproveHtmlDTO mailApproveHtmlDTO) {
		if ("DIV".equals(mailApproveHtmlDTO.getModelStyle())) {
			return buildBtnAreaWithDiv(mailApproveHtmlDTO);
		}else {
			return buildBtnAreaWithTable(mailApproveHtmlDTO);
		}
	}

	/**
	 * Button markup is assembled with plain string replacement, and the single cell's colspan
	 * comes from MailApproveHtmlDTO.calColCount.
	 */
	public static Map<String, String> buildBtnAreaWithTable(MailApproveHtmlDTO mailApproveHtmlDTO) {
		MailBtnArea btnArea = mailApproveHtmlDTO.getMailBtnArea();
		Map<String, String> idHtmlMap = new HashMap<>();

		String html = btnTableAreaHtml;

		List<MailBtn> btnList = btnArea.getBtnList();
		if (btnList != null && btnList.size() > 0){
			// Each button becomes a td in a one-row nested table, with a 10px spacer td between
			// neighbours, so n buttons give 2n-1 cells; three buttons give five.
			StringBuilder btnHtmls = new StringBuilder("<td colspan=\"" + MailApproveHtmlDTO.calColCount(mailApproveHtmlDTO)
					+ "\"  align=\"left\" >\n");
			btnHtmls.append("     <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"left\">\n")
					.append("      <tr line-height=\"30px\" style=\"line-height:30px;\">\n");
			for (int i = 0; i < btnList.size(); i++){
				MailBtn mailBtn = btnList.get(i);
				String tempBtnHtml =
						" <td id =\"{{approveBtn}}\" height=\"30\" style = \"{{btnStyle_}}\" align=\"left\">\n" +
							 "     <a id =\"{{approveBtnLink}}\" href=\"{{mailtoLink}}\" target=\"_blank\" style = \"{{btnLinkStyle_}}\" >{{approveBtnName}}</a>\n" +
							" </td>\n";

				// The reply link combines the mail-wide language, address info, title name and pre
				// nid info with this button's half nid info, and goes into href unescaped.
				String mailTo = ResponseEmailContent.content(mailApproveHtmlDTO.getLanguage(), mailApproveHtmlDTO.getAddressInfo(), mailApproveHtmlDTO.getMailTitleArea().getTitleName(),
						mailApproveHtmlDTO.getPreNidInfo(),
						mailBtn.getHalfNidInfo());

				tempBtnHtml = tempBtnHtml.replace("{{mailtoLink}}", mailTo);
				// The name is null-replaced and then HTML-escaped, so markup in a button name
				// shows as text.
				tempBtnHtml = tempBtnHtml.replace("{{approveBtnName}}", StringEscapeUtils.escapeHtml4(MailApproveHtmlDTO.replaceNullStr(mailBtn.getBtnName())));
				// A custom cell style is kept, and text-decoration, border-radius and mso-padding
				// defaults are prepended only where absent. For example, "color:red; width:80px"
				// becomes "text-decoration:none;border-radius:5px;mso-padding-alt:0 12px;
				// mso-padding-bottom-alt:10px;color:red; min-width:80px".
				if (StringUtils.isNotBlank(mailBtn.getBtnStyle())) {
					String tempStyle = "";
					String originStyle = mailBtn.getBtnStyle();

					if (!originStyle.contains("text-decoration")) {
						tempStyle += "text-decoration:none;";
					}
					if (!originStyle.contains("border-radius")) {
						tempStyle += "border-radius:5px;";
					}
					if (!originStyle.contains("mso-padding")) {
						tempStyle += "mso-padding-alt:0 12px; mso-padding-bottom-alt:10px;";
					}
					// Only " width:" with a leading space is rewritten, so a width declaration at
					// the very start of the style stays a fixed width.
					if (originStyle.contains(" width:")){
						originStyle = originStyle.replace(" width:", " min-width:");
					}
					// Double quotes become single quotes so the value cannot close the
					// double-quoted style attribute.
					if (originStyle.contains("\"")){
						originStyle = originStyle.replace("\"", "'");
					}

					tempBtnHtml = tempBtnHtml.replace("{{btnStyle_}}", tempStyle + originStyle);

					tempBtnHtml = tempBtnHtml.replace("{{btnStyle_}}", tempStyle + originStyle);
				} else {
					// Without a custom style, the cell gets a green, rounded, 100px-wide default.
					tempBtnHtml = tempBtnHtml.replace("{{btnStyle_}}", "mso-padding-alt:0 12px; mso-padding-bottom-alt:10px; text-align:center;" +
							"background-color:#4CAF50;border-radius:5px;text-decoration:none; width:100px;");
				}
				// Link style merging follows the cell rule but defaults min-width:100px instead of
				// mso-padding. The min-width test runs before the width rewrite, so " width:120px"
				// yields min-width:100px first and min-width:120px later, and the later
				// declaration wins.
				if (StringUtils.isNotBlank(mailBtn.getBtnLinkStyle())) {
					String tempStyle = "";
					String originStyle = mailBtn.getBtnLinkStyle();
					if (!originStyle.contains("text-decoration")) {
						tempStyle += "text-decoration:none;";
					}
					if (!originStyle.contains("border-radius")) {
						tempStyle += "border-radius:5px;";
					}
					if (!originStyle.contains("min-width")) {
						tempStyle += "min-width:100px;";
					}
					if (originStyle.contains(" width:")){
						originStyle = originStyle.replace(" width:", " min-width:");
					}
					if (originStyle.contains("\"")){
						originStyle = originStyle.replace("\"", "'");
					}

					tempBtnHtml = tempBtnHtml.replace("{{btnLinkStyle_}}", tempStyle + originStyle);

				} else {
					tempBtnHtml = tempBtnHtml.replace("{{btnLinkStyle_}}", "display:block; min-width:100px; padding:5px 6px; color:#fff; " +
							"font:bold 12px/14px Helvetica Neue, Roboto, sans-serif; " +
							"text-decoration:none; border-radius:5px;");
				}

				// Ids are unique within the area by list index, e.g. approveBtn_0 and
				// approveBtnLink_0 for the first button.
				tempBtnHtml = tempBtnHtml.replace("{{approveBtn}}", "approveBtn_" + i);
				tempBtnHtml = tempBtnHtml.replace("{{approveBtnLink}}", "approveBtnLink_" + i);

				btnHtmls.append(tempBtnHtml);

				if (i < btnList.size() - 1){
					btnHtmls.append("<td style=\"width: 10px\"></td>\n");
				}
			}
			if (btnHtmls.length() > 0){
				btnHtmls.append("      </tr>\n" +
						"     </table>\n" +
						"    </td>\n");
				html = html.replace("{{btnListHtml}}", btnHtmls.toString());
			}
		}

		// Without buttons the row stays empty.
		html = html.replace("{{btnListHtml}}", "");
		// An empty or null divId falls back to "approveBtnArea", and the chosen id is used both as
		// the element id and as the map key.
		if (btnArea.getDivId() != null && !"".equals(btnArea.getDivId())) {
			html = html.replace("{{approveBtnArea}}", btnArea.getDivId());
			html = html.replace("{{approveBtnTitleId}}", "approveBtnTitleId");
			idHtmlMap.put(btnArea.getDivId(), html);
		} else {
			html = html.replace("{{approveBtnArea}}", "approveBtnArea");
			html = html.replace("{{approveBtnTitleId}}", "approveBtnTitleId");
			idHtmlMap.put("approveBtnArea", html);
		}

		return idHtmlMap;
	}

	/**
	 * The template is parsed with Jsoup and the buttons are appended as child divs before the body
	 * is serialised back to a string. Unlike the table layout, a custom style here replaces the
	 * inline style outright with no merged defaults.
	 */
	public static Map<String, String> buildBtnAreaWithDiv(MailApproveHtmlDTO mailApproveHtmlDTO) {
		MailBtnArea btnArea = mailApproveHtmlDTO.getMailBtnArea();
		Map<String, String> idHtmlMap = new HashMap<>();

		String html = btnAreaHtml;

		Document btnAreaDoc = Jsoup.parse(html);
		// The lookup uses the literal placeholder id because the real id is substituted only after
		// serialisation at the end of the method.
		Element approveBtnArea = btnAreaDoc.getElementById("{{approveBtnArea}}");
		if (approveBtnArea != null){
			// A non-empty area style replaces whatever style the template carries.
			if (btnArea.getBtnAreaStyle() != null && !"".equals(btnArea.getBtnAreaStyle())){
				approveBtnArea.removeAttr("style");
				approveBtnArea.attr("style", btnArea.getBtnAreaStyle());
			}

			List<MailBtn> btnList = btnArea.getBtnList();
			if (btnList != null && btnList.size() > 0){
				StringBuilder btnHtmls = new StringBuilder("");
				for (int i = 0; i < btnList.size(); i++){
					MailBtn mailBtn = btnList.get(i);
					// The default button is a red div with a white, undecorated link.
					String tempBtnHtml = "<div id =\"{{approveBtn}}\" class=\"button\" style=\"background-color:#f44336\"><a id =\"{{approveBtnLink}}\" href=\"{{mailtoLink}}\" style=\"text-decoration:none;color:white\">{{approveBtnName}}</a></div>";

					// Same reply link as the table layout: shared pre nid info plus this button's half.
					String mailTo = ResponseEmailContent.content(mailApproveHtmlDTO.getLanguage(), mailApproveHtmlDTO.getAddressInfo(), mailApproveHtmlDTO.getMailTitleArea().getTitleName(),
							mailApproveHtmlDTO.getPreNidInfo(),
							mailBtn.getHalfNidInfo());
					tempBtnHtml = tempBtnHtml.replace("{{mailtoLink}}", mailTo);
					tempBtnHtml = tempBtnHtml.replace("{{approveBtnName}}", StringEscapeUtils.escapeHtml4(MailApproveHtmlDTO.replaceNullStr(mailBtn.getBtnName())));
					if (StringUtils.isNotBlank(mailBtn.getBtnStyle())) {
						Document btnDoc = Jsoup.parse(tempBtnHtml);
						Element btnEle = btnDoc.getElementById("{{approveBtn}}");
						if (btnEle != null){
							btnEle.removeAttr("style");
							btnEle.attr("style", mailBtn.getBtnStyle());
						}
						tempBtnHtml = btnDoc.html();
					}
					// The link style always gets text-decoration:none prepended, so a caller's own
					// text-decoration later in the string overrides it.
					if (StringUtils.isNotBlank(mailBtn.getBtnLinkStyle())) {
						Document btnDoc = Jsoup.parse(tempBtnHtml);
						Element btnEle = btnDoc.getElementById("{{approveBtnLink}}");
						if (btnEle != null){
							btnEle.removeAttr("style");
							btnEle.attr("style", "text-decoration:none;"+mailBtn.getBtnLinkStyle());
						}
						tempBtnHtml = btnDoc.html();
					}

					// Placeholder ids are renamed only after both Jsoup lookups, which need the
					// placeholder ids to find the elements.
					tempBtnHtml = tempBtnHtml.replace("{{approveBtn}}", "approveBtn_" + i);
					tempBtnHtml = tempBtnHtml.replace("{{approveBtnLink}}", "approveBtnLink_" + i);

					btnHtmls.append(tempBtnHtml);
				}

				if (btnHtmls.length() > 0){
					// Jsoup parses the appended string as HTML and adds the result as children of
					// the area div.
					approveBtnArea.append(btnHtmls.toString());
				}
			}
		}

		if (btnArea.getDivId() != null && !"".equals(btnArea.getDivId())) {
			// body().html() returns the parsed div without the document wrapper that Jsoup.parse
			// adds.
			html = btnAreaDoc.body().html().replace("{{approveBtnArea}}", btnArea.getDivId());
			html = html.replace("{{approveBtnTitleId}}", "approveBtnTitleId");
			idHtmlMap.put(btnArea.getDivId(), html);
		} else {
			html = btnAreaDoc.body().html().replace("{{approveBtnArea}}", "approveBtnArea");
			html = html.replace("{{approveBtnTitleId}}", "approveBtnTitleId");
			idHtmlMap.put("approveBtnArea", html);
		}

		return idHtmlMap;
	}
}

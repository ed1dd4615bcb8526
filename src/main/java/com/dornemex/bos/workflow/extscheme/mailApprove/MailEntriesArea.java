/*
 * Renders the detail-entry sections of an approval mail as HTML fragments. buildEntriesArea walks
 * the DTO's areas and chooses a layout from the model style. The div layout edits a Jsoup DOM, and
 * the table layout fills placeholders in strings. It then swaps the {{...}} id placeholders for
 * ids made unique by the area's list index. Each area pairs a field list with row arrays aligned
 * by index, and a field whose outDisplayValue is FALSE is left out of both the headers and the
 * cells.
 */
package com.dornemex.bos.workflow.extscheme.mailApprove;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;

/**
 * Holds the settings of one entries section, with setters that return this so calls can be
 * chained, plus static builders that read those settings and produce the section's markup.
 */
public class MailEntriesArea {

    /**
     * When non-empty, buildEntriesArea uses this as the section's outer id and map key instead of
     * the generated billEntriesArea or billEntriesArea_i.
     */
    private String divId;
    //分录标题
    private String entriesTitle;

    //分录标题div样式
    private String titleStyle;

    /**
     * Style of the title span; in the table layout an empty value falls back to a bold 14px
     * default.
     */
    private String titleContentStyle;

    //table-div样式
    private String tableDivStyle;

    //表格样式
    private String tableStyle;

    //表格字段
    private List<MailEntriesField> entriesFieldList;

    //表头行样式
    private String thStyle;

    //表格数据
    private List<Object[]> dataList;

    //表体行样式
    private String tbodyStyle;

    //展示模式
    // 1是表格
    // 2是块状
    private String displayType;

    /**
     * Only DISPLAY_BLOCK is tested; any other displayType, including null, takes the grid table
     * path in both builders.
     */
    public static final String DISPLAY_TABLE = "1";
    public static final String DISPLAY_BLOCK = "2";


    /**
     * Div layout with a grid table. The {{...}} ids are real attribute values while Jsoup looks
     * them up, and buildEntriesArea replaces them after serialisation.
     */
    private static final String entriesAreaHtml = "<div id=\"{{billEntriesArea}}\" class=\"subArea\" style=\"display: flex ;flex-wrap: wrap\">\n" +
            "    <div class=\"c_titleDiv\" style=\"flex-basis: 100%\">\n" +
            "        <span style=\"color: #5582F3;\">|</span>\n" +
            "        <span id=\"{{billEntriesTitleContent}}\" style=\"margin-bottom:0;\">{{entriesTitle}}</span>\n" +
            "    </div>\n" +
            "    <div id = \"{{billEntriesArea_tb_div}}\" style=\"flex-basis: 100%;overflow-x:auto\">\n" +
            "        <table id = \"{{billEntriesArea_tb}}\" border=\"1\" cellspacing=\"0\" style=\"white-space: nowrap;\">\n" +
            "            <thead>\n" +
            "            <tr id = \"{{billEntriesArea_tr}}\">\n" +
            "            </tr>\n" +
            "            </thead>\n" +
            "            <tbody id = \"{{billEntriesArea_tbb}}\">\n" +
            "            </tbody>\n" +
            "        </table>\n" +
            "    </div>\n" +
            "</div>";

    /**
     * Div layout for block mode: the title plus an empty container div that buildBlockEntries
     * output is appended into.
     */
    private static final String entriesBlockHtml = "<div id=\"{{billEntriesArea}}\" class=\"subArea\" style=\"display: flex ;flex-wrap: wrap\">\n" +
            "    <div class=\"c_titleDiv\" style=\"flex-basis: 100%\">\n" +
            "        <span style=\"color: #5582F3;\">|</span>\n" +
            "        <span id=\"{{billEntriesTitleContent}}\" style=\"margin-bottom:0;\">{{entriesTitle}}</span>\n" +
            "    </div>\n" +
            "    <div id = \"{{billEntriesArea_tb_div}}\" style=\"flex-basis: 100%;overflow-x:auto\">\n" +
            "    </div></div>";

    /**
     * Table-layout fragment starting with <tr>, for block mode with a title: a title row spanning
     * all outer columns, followed by the placeholder for the block rows.
     */
    private static final String entriesAreaBlockTableHtml = "   <tr id=\"{{billEntriesArea}}\">\n" +
            "    <td colspan=\"{{td_col_count_}}\">\n" +
            "     <span style=\"color: #5582F3;font-weight: 800;font-family: MicrosoftYaHeiSemibold;font-size: 14px;\">|</span>\n" +
            "     <span id=\"{{billEntriesTitleContent}}\" style=\"{{entries_titleContentStyle_}}\">{{entriesTitle}}</span>\n" +
            "    </td>\n" +
            "   </tr>\n" +
            "\n" +
            "       {{billEntriesArea_tr_th_td}} ";

    /**
     * Table-layout fragment with a title: a title row, then a row whose single cell spans the
     * outer table's columns and holds a nested grid table.
     */
    private static final String entriesAreaTableHtml = "   <tr id=\"{{billEntriesArea}}\">\n" +
            "    <td>\n" +
            "     <span style=\"color: #5582F3;font-weight: 800;font-family: MicrosoftYaHeiSemibold;font-size: 14px;\">|</span>\n" +
            "     <span id=\"{{billEntriesTitleContent}}\" style=\"{{entries_titleContentStyle_}}\">{{entriesTitle}}</span>\n" +
            "    </td>\n" +
            "   </tr>\n" +
            "\n" +
            "   <tr>\n" +
            "    <td colspan=\"{{td_col_count_}}\">\n" +
            "     <table border=\"1px;\" cellspacing=\"0\" align=\"left\" style=\"border: 1px solid #d9d9d9;font-size: 11px;font-weight: normal;\" cellpadding=\"3\">\n" +
            "      <thead>\n" +
            "      <tr id = \"{{billEntriesArea_tr}}\" bgcolor=\"#F2F2F2\" style=\"border: 1px solid #d9d9d9;font-weight: 300;\" align=\"center\">\n" +
            "      {{billEntriesArea_tr_th}}      </tr>\n" +
            "      </thead>\n" +
            "      <tbody id = \"{{billEntriesArea_tbb}}\">\n" +
            "       {{billEntriesArea_tr_th_td}}       </tbody>\n" +
            "     </table>\n" +
            "\n" +
            "    </td>\n" +
            "   </tr>\n";

    /**
     * The same nested grid as the titled template, used when the title is blank, so the section
     * starts directly with the table row.
     */
    private static final String entriesAreaTableHtmlWithNoTitle = "   <tr id=\"{{billEntriesArea}}\">\n" +
            "    <td colspan=\"{{td_col_count_}}\">\n" +
            "     <table border=\"1px;\" cellspacing=\"0\" align=\"left\" style=\"border: 1px solid #d9d9d9;font-size: 11px;line-height: 30px;font-weight: normal;white-space: nowrap;\" cellpadding=\"10\">\n" +
            "      <thead>\n" +
            "      <tr id = \"{{billEntriesArea_tr}}\" bgcolor=\"#F2F2F2\" style=\"border: 1px solid #d9d9d9;font-weight: 300;white-space: nowrap;\" align=\"center\">\n" +
            "      {{billEntriesArea_tr_th}}      </tr>\n" +
            "      </thead>\n" +
            "      <tbody id = \"{{billEntriesArea_tbb}}\">\n" +
            "       {{billEntriesArea_tr_th_td}}       </tbody>\n" +
            "     </table>\n" +
            "\n" +
            "    </td>\n" +
            "   </tr>\n";

    /**
     * Builds a div-layout section by parsing the template with Jsoup and changing elements looked
     * up by their placeholder ids. Each lookup is null-checked, because the block template has no
     * table, header or body elements.
     */
    public static String buildEntriesAreaWithDiv(MailEntriesArea entriesArea){
        String html;
        if (DISPLAY_BLOCK.equals(entriesArea.getDisplayType())){
            html = entriesBlockHtml;
        }else{
            html = entriesAreaHtml;
        }

        // The title is escaped before parsing so that its text cannot add elements to the
        // template.
        html = html.replace("{{entriesTitle}}",entriesArea.getEntriesTitle() == null?"":escapeValue(entriesArea.getEntriesTitle()));
        Document entriesAreaDoc = Jsoup.parse(html);

        // Only a non-empty tableDivStyle replaces the default. overflow-x is prepended when
        // missing, so "width:100%" becomes "overflow-x:auto;width:100%" and wide tables still
        // scroll.
        if (entriesArea.getTableDivStyle() != null && !"".equals(entriesArea.getTableDivStyle())){

            Element entriestableDivEle = entriesAreaDoc.getElementById("{{billEntriesArea_tb_div}}");
            if(entriestableDivEle != null){
                entriestableDivEle.removeAttr("style");
                String tableDivStyle = entriesArea.getTableDivStyle();
                //确保样式中含有overflow-x
                if (!tableDivStyle.contains("overflow-x")){
                    tableDivStyle = "overflow-x:auto;" + tableDivStyle;
                }
                entriestableDivEle.attr("style",tableDivStyle);
            }
        }

        // The outer area's template flex style is removed and replaced by titleStyle whether or
        // not titleStyle was set.
        Element entriesAreaEle = entriesAreaDoc.getElementById("{{billEntriesArea}}");
        if(entriesAreaEle != null){
            entriesAreaEle.removeAttr("style");
            entriesAreaEle.attr("style",entriesArea.getTitleStyle());
        }

        Element entriesTitleContentEle = entriesAreaDoc.getElementById("{{billEntriesTitleContent}}");
        if(entriesTitleContentEle != null){
            entriesTitleContentEle.removeAttr("style");
            entriesTitleContentEle.attr("style",entriesArea.getTitleContentStyle());
        }

        // Block mode appends nothing when there is no data, which leaves the empty container div.
        if (DISPLAY_BLOCK.equals(entriesArea.getDisplayType())){
            String blockEntries = buildBlockEntries(entriesArea);
            if (!"".equals(blockEntries)){
                Element entriestableDivEle = entriesAreaDoc.getElementById("{{billEntriesArea_tb_div}}");
                if(entriestableDivEle != null){
                    entriestableDivEle.append(blockEntries);
                }
            }
        }else{
            if (entriesArea.getTableStyle() != null && !"".equals(entriesArea.getTableStyle())){

                Element entriestableEle = entriesAreaDoc.getElementById("{{billEntriesArea_tb}}");
                if(entriestableEle != null){
                    //table的style要去掉原有的
                    entriestableEle.removeAttr("style");
                    entriestableEle.attr("style",entriesArea.getTableStyle());
                }
            }
            // With no fields there is nothing to put in the header or body, so the section is
            // returned with only its title.
            List<MailEntriesField> entriesFieldList = entriesArea.getEntriesFieldList();

            if(entriesFieldList == null || entriesFieldList.isEmpty() ){
                return entriesAreaDoc.body().html();
            }

            StringBuilder allThHtml = new StringBuilder("");

            for (MailEntriesField mailEntriesField  : entriesFieldList) {

                // A null outDisplayValue counts as shown; only an explicit FALSE hides the column.
                // The cell loop below applies the same test so that headers and cells line up.
                if (mailEntriesField.getOutDisplayValue() == null || mailEntriesField.getOutDisplayValue() ){

                    String thHtml = "<th>{{thName}}</th>";
                    thHtml = thHtml.replace("{{thName}}",escapeValue(mailEntriesField.getThName()));

                    allThHtml.append(thHtml);
                }
            }

            if (allThHtml.length() > 0){

                // thStyle is set on the header row only when header cells were added.
                Element thElement = entriesAreaDoc.getElementById("{{billEntriesArea_tr}}");

                if(thElement != null ){
                    thElement.append(allThHtml.toString());

                    if (entriesArea.getThStyle() != null && !"".equals(entriesArea.getThStyle())){
                        thElement.attr("style",entriesArea.getThStyle());
                    }
                }
            }

            // With fields but no rows, the header is kept and the tbody stays empty.
            if (entriesArea.getDataList() == null || entriesArea.getDataList().isEmpty()){
                return entriesAreaDoc.body().html();
            }
            StringBuilder allTbbHtml = new StringBuilder("");

            for (Object[] trData : entriesArea.getDataList()) {
                allTbbHtml.append("<tr>");

                // Values map to fields by position: trData[i] belongs to entriesFieldList.get(i),
                // so a row may not be longer than the field list. Hidden positions are skipped
                // here just as in the header.
                for(int i = 0 ; i < trData.length ; i++){

                    if (entriesFieldList.get(i).getOutDisplayValue() == null || entriesFieldList.get(i).getOutDisplayValue()){

                        Object obj = trData[i];

                        String tdHtml = " <td style='padding: 5px;'>{{tdValue}}</td>";
                        tdHtml = tdHtml.replace("{{tdValue}}",escapeValue(obj));

                        allTbbHtml.append(tdHtml);
                    }
                }

                allTbbHtml.append("</tr>");
            }

            if(allTbbHtml.length() > 0){

                Element tbbElement = entriesAreaDoc.getElementById("{{billEntriesArea_tbb}}");
                if(tbbElement != null){
                    tbbElement.append(allTbbHtml.toString());

                    if (entriesArea.getTbodyStyle() != null && !"".equals(entriesArea.getTbodyStyle())){
                        tbbElement.attr("style",entriesArea.getTbodyStyle());
                    }
                }
            }
        }


        return entriesAreaDoc.body().html();
    }

    /**
     * Renders each data row as its own div.table_line holding a borderless table of "name : value"
     * lines, one per shown field. It returns an empty string when there is no data.
     */
    private static String buildBlockEntries(MailEntriesArea entriesArea){
        StringBuilder blockHtml = new StringBuilder();
        if (entriesArea.getDataList() == null || entriesArea.getDataList().isEmpty()){
            return blockHtml.toString();
        }
        List<MailEntriesField> entriesFieldList = entriesArea.getEntriesFieldList();
        for (int k=0;k<entriesArea.getDataList().size();k++){
            Object[] trData = entriesArea.getDataList().get(k);
            StringBuilder innerBlock = new StringBuilder();
            // Only the first row's div gets a top border. Every row has a bottom border, so
            // adjacent rows share one dividing line.
            if(k == 0){
                innerBlock.append(" <div class=\"table_line\" style=\"border-bottom: 1px solid #E6E8EE;border-top: 1px solid #E6E8EE\">\n" +
                        " <table border=\"0\" cellspacing=\"0\">\n");
            }else{
                innerBlock.append(" <div class=\"table_line\" style=\"border-bottom: 1px solid #E6E8EE\">\n" +
                        " <table border=\"0\" cellspacing=\"0\">\n");
            }
            for(int i = 0 ; i < trData.length ; i++){
                if (entriesFieldList.get(i).getOutDisplayValue() == null || entriesFieldList.get(i).getOutDisplayValue()){
                    Object obj = trData[i];

                    String tdHtml = "<tr><td style=\"text-align: left;height: 15px;line-height: 16px;border: none;color:#666666\">{{fieldName}} : {{fieldValue}}</td></tr>" ;
                    // A null field name prints as an empty label, giving " : value".
                    tdHtml = tdHtml.replace("{{fieldName}}",entriesFieldList.get(i).getThName() == null?"":escapeValue(entriesFieldList.get(i).getThName()));
                    tdHtml = tdHtml.replace("{{fieldValue}}",escapeValue(obj));

                    innerBlock.append(tdHtml);
                }
            }
            innerBlock.append(" </table>\n" +
                    " </div>");

            blockHtml.append(innerBlock);
        }
        return blockHtml.toString();
    }

    /**
     * Table-layout block mode: each shown field of every row becomes its own <tr> whose cell spans
     * all outer columns. Borders mark where each record starts and where the list ends.
     */
    private static String buildBlockTableEntries(MailEntriesArea entriesArea,MailApproveHtmlDTO approveHtmlDTO){
        StringBuilder blockTbHtml = new StringBuilder();
        if (entriesArea.getDataList() == null || entriesArea.getDataList().isEmpty()){
            return blockTbHtml.toString();
        }
        List<MailEntriesField> entriesFieldList = entriesArea.getEntriesFieldList();
        // The last shown field closes the list with the bottom border.
        int lastShown = entriesFieldList.size() - 1;
        // This finds the highest field index that is not explicitly hidden. For fields [shown,
        // shown, hidden] it gives 1. The loop stops at 0 without testing that field.
        while (lastShown > 0 && Boolean.FALSE.equals(entriesFieldList.get(lastShown).getOutDisplayValue())) {
            lastShown--;
        }

        for (int k=0;k<entriesArea.getDataList().size();k++){
            Object[] trData = entriesArea.getDataList().get(k);
            StringBuilder innerBlock = new StringBuilder();
            int sortNum = 0;
            for(int i = 0 ; i < trData.length ; i++){
                if (entriesFieldList.get(i).getOutDisplayValue() == null || entriesFieldList.get(i).getOutDisplayValue()){
                    sortNum++;
                    Object obj = trData[i];

                    String tdHtml = "<tr><td style=\"font-size: 12px;font-family:'Microsoft YaHei';text-align: left;height: 15px;line-height: 16px;border: none;color:#666666\" colspan=\"{{td_col_count_}}\">{{fieldName}} : {{fieldValue}}</td></tr>" ;
                    // The first shown field of each record gets a top border that separates
                    // records. The later check gives the last shown field of the final record a
                    // bottom border. With one record and a single shown field, only the top border
                    // is used because this branch comes first.
                    if(sortNum == 1){
                        tdHtml = "<tr><td style=\"font-size: 12px;font-family:'Microsoft YaHei';text-align: left;height: 15px;line-height: 16px;border-top: 1px solid #E6E8EE;color:#666666\" colspan=\"{{td_col_count_}}\">{{fieldName}} : {{fieldValue}}</td></tr>" ;
                    }else if (k == entriesArea.getDataList().size() - 1 && i == lastShown){
                        tdHtml = "<tr><td style=\"font-size: 12px;font-family:'Microsoft YaHei';text-align: left;height: 15px;line-height: 16px;border-bottom: 1px solid #E6E8EE;color:#666666\" colspan=\"{{td_col_count_}}\">{{fieldName}} : {{fieldValue}}</td></tr>" ;
                    }
                    tdHtml = tdHtml.replace("{{fieldName}}",entriesFieldList.get(i).getThName() == null?"":escapeValue(entriesFieldList.get(i).getThName()));
                    tdHtml = tdHtml.replace("{{fieldValue}}",escapeValue(obj));
                    // The colspan is computed again for every cell from the DTO, so each line
                    // spans the full width of the outer mail table.
                    tdHtml = tdHtml.replace("{{td_col_count_}}",MailApproveHtmlDTO.calColCount(approveHtmlDTO).toString());

                    innerBlock.append(tdHtml);
                }
            }

            blockTbHtml.append(innerBlock);
        }
        return blockTbHtml.toString();
    }

    /**
     * Builds every section of the DTO and returns the HTML keyed by outer id. Areas with no fields
     * are skipped, but the suffix still comes from the list index. If the areas at index 0 and 2
     * are built, their ids end in "" and "_2".
     */
    public static Map<String,String> buildEntriesArea(MailApproveHtmlDTO mailApproveHtmlDTO){
        List<MailEntriesArea> entriesAreas = mailApproveHtmlDTO.getMailEntriesAreas();
        Map<String,String> idHtmlMap = new HashMap<>();

        for (int i=0;i<entriesAreas.size();i++){
            MailEntriesArea entriesArea = entriesAreas.get(i);
            if (entriesArea.getEntriesFieldList() == null || entriesArea.getEntriesFieldList().isEmpty()){
                continue;
            }

            String singleHtml = "" ;
            // Only the exact string "DIV" selects the Jsoup div layout. Every other model style,
            // including null, uses the table fragments.
            if ("DIV".equals(mailApproveHtmlDTO.getModelStyle())){
                singleHtml = buildEntriesAreaWithDiv(entriesArea);
            }else{
                singleHtml = buildEntriesAreaWithTable(entriesArea,mailApproveHtmlDTO);
            }

            String extName = "";
            if (i > 0){
                extName = "_"+i;
            }
            String divId = "billEntriesArea"+extName;

            // A custom divId replaces only the outer id, and the inner ids still use the index
            // suffix. Two areas with the same divId share one map key, so the later one overwrites
            // the earlier.
            if (entriesArea.getDivId() != null && !"".equals(entriesArea.getDivId())){
                divId = entriesArea.getDivId();
            }

            // The replacements must run after building. The div path needs the literal
            // placeholders as ids during its Jsoup lookups, and the table path writes them
            // straight into its strings.
            singleHtml = singleHtml.replace("{{billEntriesArea}}",divId) ;
            singleHtml = singleHtml.replace("{{billEntriesTitleContent}}","billEntriesTitleContent"+extName) ;
            singleHtml = singleHtml.replace("{{billEntriesArea_tr}}","billEntriesArea_tr"+extName);
            singleHtml = singleHtml.replace("{{billEntriesArea_tb}}","billEntriesArea_tb"+extName);
            singleHtml = singleHtml.replace("{{billEntriesArea_tb_div}}","billEntriesArea_tb_div"+extName);
            singleHtml = singleHtml.replace("{{billEntriesArea_tbb}}","billEntriesArea_tbb"+extName);

            idHtmlMap.put(divId,singleHtml);
        }

        return idHtmlMap;
    }

    /**
     * Builds a table-layout section only by string replacement. The template depends on
     * displayType and on whether the title is blank, and calColCount from the DTO sets every
     * colspan.
     */
    public static String buildEntriesAreaWithTable(MailEntriesArea entriesArea,MailApproveHtmlDTO approveHtmlDTO){
        String html;
        if (DISPLAY_BLOCK.equals(entriesArea.getDisplayType())){
            // StringUtils.isBlank treats null, empty and whitespace-only titles alike. For a blank
            // block-mode title the template is just the placeholder, so the section consists only
            // of the field rows.
            if (StringUtils.isBlank(entriesArea.getEntriesTitle())){
                //没有分录标题
                html = "{{billEntriesArea_tr_th_td}}";
            }else{
                html = entriesAreaBlockTableHtml;
            }
        }else{
            if (StringUtils.isBlank(entriesArea.getEntriesTitle())){
                //没有分录标题
                html = entriesAreaTableHtmlWithNoTitle;
            }else{
                html = entriesAreaTableHtml;
            }
        }
        html = html.replace("{{td_col_count_}}",MailApproveHtmlDTO.calColCount(approveHtmlDTO).toString());

        html = html.replace("{{entriesTitle}}",entriesArea.getEntriesTitle() == null?"":escapeValue(entriesArea.getEntriesTitle()));
        if (entriesArea.getTitleContentStyle() != null && !"".equals(entriesArea.getTitleContentStyle())){
            // Double quotes become single quotes because the style is placed inside a
            // double-quoted style attribute, where a double quote would end it.
            html = html.replace("{{entries_titleContentStyle_}}",entriesArea.getTitleContentStyle().replace("\"","'"));
        }else{
            html = html.replace("{{entries_titleContentStyle_}}","font-weight: 800;font-family: MicrosoftYaHeiSemibold;font-size: 14px;");
        }

        List<MailEntriesField> entriesFieldList = entriesArea.getEntriesFieldList();

        // Block mode fills the placeholder even when there is no data; buildBlockTableEntries then
        // returns an empty string, which removes the placeholder.
        if (DISPLAY_BLOCK.equals(entriesArea.getDisplayType())){
            String tdHtml = buildBlockTableEntries(entriesArea,approveHtmlDTO);
            html = html.replace("{{billEntriesArea_tr_th_td}}",tdHtml);
        }else{
            if(entriesFieldList == null || entriesFieldList.isEmpty() ){
                return html;
            }

            StringBuilder allThHtml = new StringBuilder("");

            for (MailEntriesField mailEntriesField  : entriesFieldList) {

                if (mailEntriesField.getOutDisplayValue() == null || mailEntriesField.getOutDisplayValue() ){

                    // Header names are escaped, and a null name gives an empty header cell.
                    String thHtml = "<th style=\"border: 1px solid #d9d9d9;font-weight:normal;\">{{thName}}</th>\n";
                    thHtml = thHtml.replace("{{thName}}",escapeValue(mailEntriesField.getThName()));

                    allThHtml.append(thHtml);
                }
            }

            if (allThHtml.length() > 0){
                html = html.replace("{{billEntriesArea_tr_th}}",allThHtml);
            }

            // With no data, only the header row is filled and the body stays empty.
            if (entriesArea.getDataList() == null || entriesArea.getDataList().isEmpty()){
                return html.replace("{{billEntriesArea_tr_th_td}}","");
            }
            StringBuilder allTbbHtml = new StringBuilder("");

            // Each row keeps the centre alignment and grey border of the nested table. Cells use
            // the same positional rule and display test as the header, so columns stay aligned.
            for (Object[] trData : entriesArea.getDataList()) {
                allTbbHtml.append("<tr style=\"border: 1px solid #d9d9d9;\" align=\"center\">");

                for(int i = 0 ; i < trData.length ; i++){

                    if (entriesFieldList.get(i).getOutDisplayValue() == null || entriesFieldList.get(i).getOutDisplayValue()){

                        Object obj = trData[i];

                        String tdHtml = "<td style=\"border: 1px solid #d9d9d9;color:#666666;\" valign=\"middle\">{{tdValue}}</td>\n";
                        tdHtml = tdHtml.replace("{{tdValue}}",escapeValue(obj));

                        allTbbHtml.append(tdHtml);
                    }
                }

                allTbbHtml.append("</tr>");
            }

            if(allTbbHtml.length() > 0){
                html = html.replace("{{billEntriesArea_tr_th_td}}",allTbbHtml);
            }
        }


        return html;
    }

    /**
     * null becomes an empty string; anything else is converted with toString and HTML-escaped by
     * Jsoup with default output settings, so "a<b & c" becomes "a&lt;b &amp; c".
     */
    private static String escapeValue(Object obj){
        return obj == null ? "" : Entities.escape(obj.toString(), new Document.OutputSettings());
    }

    public String getEntriesTitle() {
        return entriesTitle;
    }

    public MailEntriesArea setEntriesTitle(String entriesTitle) {
        this.entriesTitle = entriesTitle;
        return this;
    }

    public String getTitleStyle() {
        return titleStyle;
    }

    public MailEntriesArea setTitleStyle(String titleStyle) {
        this.titleStyle = titleStyle;
        return this;
    }

    public String getTableDivStyle() {
        return tableDivStyle;
    }

    public MailEntriesArea setTableDivStyle(String tableDivStyle) {
        this.tableDivStyle = tableDivStyle;
        return this;
    }

    public String getTableStyle() {
        return tableStyle;
    }

    public MailEntriesArea setTableStyle(String tableStyle) {
        this.tableStyle = tableStyle;
        return this;
    }

    public List<MailEntriesField> getEntriesFieldList() {
        return entriesFieldList;
    }

    public MailEntriesArea setEntriesFieldList(List<MailEntriesField> entriesFieldList) {
        this.entriesFieldList = entriesFieldList;
        return this;
    }

    public String getThStyle() {
        return thStyle;
    }

    public MailEntriesArea setThStyle(String thStyle) {
        this.thStyle = thStyle;
        return this;
    }

    public String getDivId() {
        return divId;
    }

    public MailEntriesArea setDivId(String divId) {
        this.divId = divId;
        return this;
    }

    public List<Object[]> getDataList() {
        return dataList;
    }

    /**
     * Each Object[] is one record whose values line up by index with entriesFieldList.
     */
    public MailEntriesArea setDataList(List<Object[]> dataList) {
        this.dataList = dataList;
        return this;
    }

    public String getTbodyStyle() {
        return tbodyStyle;
    }

    public MailEntriesArea setTbodyStyle(String tbodyStyle) {
        this.tbodyStyle = tbodyStyle;
        return this;
    }

    public String getTitleContentStyle() {
        return titleContentStyle;
    }

    public MailEntriesArea setTitleContentStyle(String titleContentStyle) {
        this.titleContentStyle = titleContentStyle;
        return this;
    }

    public String getDisplayType() {
        return displayType;
    }

    /**
     * Use DISPLAY_TABLE or DISPLAY_BLOCK. Only DISPLAY_BLOCK changes the output, and any other
     * value gives the grid table.
     */
    public MailEntriesArea setDisplayType(String displayType) {
        this.displayType = displayType;
        return this;
    }
}

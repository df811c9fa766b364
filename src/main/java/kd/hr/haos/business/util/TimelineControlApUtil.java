/*
 * Builds the layout metadata objects for a position timeline view: flex containers, labels, vector
 * icons and an avatar image, each returned as a new, fully styled instance. Parameterless
 * container builders use fixed keys. Per-entry controls take a level and an index and embed both
 * in their id and key as "prefix_level_index", so each entry's controls stay distinct. Callers
 * nest the returned objects themselves; only getNonPersonFlexPanelAp fills in its own child. The
 * two modify methods run after nesting: they find a panel by key among a container's direct items
 * and blank one border side to hide the line.
 */
package kd.hr.haos.business.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;

/**
 * @Description：岗位时间轴使用到的控件以及其工具类
 *
 */
public class TimelineControlApUtil {

    /** 人员panel */
    private static final String PEOPLE_PANEL_AP = "peoplepanelap";
    /** 人员信息panel */
    private static final String PERSON_PANEL_AP = "personpanelap";
    /** 人员竖线内层Panel */
    private static final String INTERNAL_PANEL = "internalpanel";

    /**
     * 获取布局控件
     *
     * @return
     * @see FlexPanelAp
     */
    public static FlexPanelAp getMyFlexFlexPanelAp(){
        // Outermost column container. Children are centred horizontally and stacked from the top;
        // the 20px left and 40px top margin offset the whole timeline from the page edge.
        FlexPanelAp pagePanelAp = new FlexPanelAp();
        pagePanelAp.setKey("myflexpanelap");
        // 不折行
        pagePanelAp.setWrap(false);
        // 纵向布局
        pagePanelAp.setDirection("column");
        // 横向居中
        pagePanelAp.setAlignItems("center");
        // 纵向靠上
        pagePanelAp.setJustifyContent("flex-start");
        // A grow of 1 lets the panel take the parent's free space along the parent's main axis;
        // builders that set 0 keep their given size instead.
        pagePanelAp.setGrow(1);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("20px");
        margin.setTop("40px");
        style.setMargin(margin);
        pagePanelAp.setStyle(style);
        return pagePanelAp;
    }

    /**
     * 时间轴布局控件
     *
     * @return
     * @see FlexPanelAp
     */
    public static FlexPanelAp getTimelineFlexPanelAp(){
        // Unlike the outer panel, the timeline column aligns its children to the start edge, so
        // the time rows and the people blocks line up on the left.
        FlexPanelAp timelinePanelAp = new FlexPanelAp();
        timelinePanelAp.setKey("timelinepanelap");
        timelinePanelAp.setWrap(false);
        timelinePanelAp.setDirection("column");
        timelinePanelAp.setAlignItems("flex-start");
        timelinePanelAp.setJustifyContent("flex-start");
        timelinePanelAp.setGrow(1);
        return timelinePanelAp;
    }

    /**
     * 人员布局panel
     *
     * @return
     */
    public static FlexPanelAp getPeopleFlexPanelAp(){
        // The key must stay equal to PEOPLE_PANEL_AP, because modifyPeoplePanel finds this panel
        // by that key.
        FlexPanelAp peoplesPanel = new FlexPanelAp();
        peoplesPanel.setKey(PEOPLE_PANEL_AP);
        // Wrapping is on so person cards flow onto further rows when they exceed the width.
        // alignContent flex-start keeps the wrapped rows packed at the top.
        peoplesPanel.setWrap(true);
        peoplesPanel.setDirection("row");
        peoplesPanel.setAlignItems("flex-start");
        peoplesPanel.setJustifyContent("flex-start");
        peoplesPanel.setAlignContent("flex-start");
        peoplesPanel.setGrow(1);
        Style peoplesStyle = new Style();
        Margin peoplesMargin = new Margin();
        peoplesMargin.setLeft("7px");
        peoplesStyle.setMargin(peoplesMargin);
        // The 1px left border draws the vertical timeline line. The 7px margin and 20px left
        // padding place the line and push the cards away from it. modifyPeoplePanel later blanks
        // this side.
        Border peoplesBorder = new Border();
        peoplesBorder.setLeft("1px_solid_#e5e5e5");
        peoplesStyle.setBorder(peoplesBorder);
        Padding peoplesPadding = new Padding();
        peoplesPadding.setLeft("20px");
        peoplesPadding.setBottom("24px");
        peoplesStyle.setPadding(peoplesPadding);
        peoplesPanel.setStyle(peoplesStyle);
        return peoplesPanel;
    }

    /**
     * 时间flexPanel
     *
     * @return
     */
    public static FlexPanelAp getTimeFlexPanelAp(){
        FlexPanelAp timePanelAp = new FlexPanelAp();
        timePanelAp.setKey("timepanelap");
        timePanelAp.setWrap(false);
        timePanelAp.setDirection("row");
        timePanelAp.setAlignItems("center");
        timePanelAp.setJustifyContent("center");
        timePanelAp.setGrow(1);
        // The fixed 18px height keeps each time row the same height, whatever its content.
        timePanelAp.setHeight(new LocaleString("18px"));
        return timePanelAp;
    }

    /**
     * 时间标签控件
     *
     * @return
     * @see LabelAp
     */
    public static LabelAp getTimeDescLabelAp(){
        LabelAp timeDescLblAp = new LabelAp();
        // Id and key are fixed, so every time label built here shares "timedesc"; the caller must
        // keep only one per container, or tell them apart another way.
        timeDescLblAp.setId("timedesc");
        timeDescLblAp.setKey("timedesc");
        timeDescLblAp.setFontSize(12);
        Style timeDescStyle = new Style();
        // The Style is attached before its margin is filled in. This works because the label holds
        // the same Style object, so the later setMargin call is still seen.
        timeDescLblAp.setStyle(timeDescStyle);
        timeDescLblAp.setClickable(false);
        timeDescLblAp.setForeColor("#212121");
        Margin timeDescMargin = new Margin();
        timeDescMargin.setLeft("10px");
        timeDescStyle.setMargin(timeDescMargin);
        return timeDescLblAp;
    }

    /**
     * 圆 控件
     * @return
     * @see VectorAp
     */
    public static VectorAp getCircleVectorAp(){
        // A small bold vector glyph used as the dot on the timeline. Like the time label, its id
        // and key are fixed.
        VectorAp circleAp = new VectorAp();
        circleAp.setId("vectorAp");
        circleAp.setKey("vectorAp");
        circleAp.setfontClass("kdfont kdfont-yuanxing");
        circleAp.setFontSize(12);
        circleAp.setForeColor("#276ff5");
        circleAp.setFontWeight("bold");
        circleAp.setClickable(false);
        return circleAp;
    }

    /**
     * 人员信息布局控件
     * @return
     * @see FlexPanelAp
     */
    public static FlexPanelAp getPersonFlexPanelAp(){
        // A grow of 0 with a fixed 250px width gives each person card the same footprint inside
        // the wrapping people panel. The right and top margins space the cards apart.
        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey(PERSON_PANEL_AP);
        panel.setWrap(false);
        panel.setDirection("row");
        panel.setAlignItems("center");
        panel.setJustifyContent("flex-start");
        panel.setGrow(0);
        panel.setWidth(new LocaleString("250px"));
        Style style = new Style();
        panel.setStyle(style);
        Margin margin = new Margin();
        margin.setRight("16px");
        // 上边距
        margin.setTop("10px");
        style.setMargin(margin);
        return panel;
    }

    /**
     * Internal Flex And Ap
     * @return
     * @see FlexPanelAp
     */
    public static FlexPanelAp getPersonInternalFlexAp(){
        FlexPanelAp panel = new FlexPanelAp();
        // This literal equals INTERNAL_PANEL, which modifyPersonPanel searches for; both must
        // change together.
        panel.setKey("internalpanel");
        panel.setWrap(false);
        panel.setDirection("row");
        panel.setAlignItems("flex-start");
        panel.setJustifyContent("flex-start");
        panel.setGrow(0);
        Style style = new Style();
        panel.setStyle(style);
        panel.setHeight(new LocaleString("30px"));
        panel.setWidth(new LocaleString("16px"));
        // A fixed 16px by 30px box whose right border draws a short vertical line segment.
        // modifyPersonPanel blanks that border to hide it.
        Border border = new Border();
        border.setRight("1px_solid_#e5e5e5");
        style.setBorder(border);
        return panel;
    }

    /**
     * 岗位类型
     *
     * @param level
     * @param index
     * @return
     * @see LabelAp
     */
    public static LabelAp getPosTypeLabelAp(int level, int index){
        LabelAp posTypeAp = new LabelAp();
        // For example, level 2 and index 3 give "postypeap_2_3", so type badges of different
        // entries never collide.
        posTypeAp.setId("postypeap_" + level + "_" + index);
        posTypeAp.setKey("postypeap_" + level + "_" + index);
        posTypeAp.setFontSize(12);
        posTypeAp.setForeColor("rgb(85, 130, 243)");
        posTypeAp.setLabelStyle("2");
        posTypeAp.setClickable(false);
        Style posTypeStyle = new Style();
        Margin posTypeMargin = new Margin();
        posTypeMargin.setLeft("4px");
        posTypeStyle.setMargin(posTypeMargin);
        Border posTypeBorder = new Border();
        posTypeBorder.setLeft("1px_solid_#276ff5");
        posTypeBorder.setRight("1px_solid_#276ff5");
        posTypeBorder.setTop("1px_solid_#276ff5");
        posTypeBorder.setBottom("1px_solid_#276ff5");
        posTypeStyle.setBorder(posTypeBorder);
        posTypeAp.setStyle(posTypeStyle);
        // The full 1px border on four sides, the 10px radius and the fixed 20px by 40px size
        // render the type as a small rounded badge.
        posTypeAp.setRadius("10px");
        posTypeAp.setHeight(new LocaleString("20px"));
        posTypeAp.setWidth(new LocaleString("40px"));
        return posTypeAp;
    }

    /**
     * 岗位名称
     *
     * @param level
     * @param index
     * @return
     * @see LabelAp
     */
    public static LabelAp getPositionNameLabelAp(int level, int index){
        LabelAp nameAp = new LabelAp();
        nameAp.setId("positionname_" + level + "_" + index);
        // Like the id, the key carries both level and index, so name labels with the same index
        // at different levels get distinct keys.
        nameAp.setKey("positionname_" + level + "_" + index);
        nameAp.setFontSize(12);
        nameAp.setClickable(false);
        nameAp.setForeColor("#666666");
        nameAp.setWidth(new LocaleString("100%"));
        return nameAp;
    }

    /**
     * Container holding the name and the eye icon. With space-between, its first child sits at the
     * start and its last child at the end of the row.
     */
    public static FlexPanelAp getNameAndEyeFlexPanelAp(int level, int index){
        FlexPanelAp ap = new FlexPanelAp();
        ap.setId("nameAndEyeFlex_"+level+"_"+index);
        ap.setDirection("row");
        ap.setAlignItems("center");
        ap.setJustifyContent("space-between");
        // The index is also stored as the container's order, besides appearing in its key.
        ap.setIndex(index);
        // The display name is loaded through ResManager under resource key TimelineControlApUtil_1
        // of hrmp-haos-business, with the Chinese default passed here.
        ap.setName(new LocaleString(ResManager.loadKDString("Flex容器","TimelineControlApUtil_1","hrmp-haos-business",new Object[0])));
        ap.setKey("nameAndEyeFlex_"+level+"_"+index);
        ap.setWrap(false);
        ap.setGrow(0);
        // Grow 0 with shrink 1 means the row never expands past its 100% width, but may shrink
        // when the parent is narrower.
        ap.setShrink(1);
        ap.setWidth(new LocaleString("100%" ));
        // Margins on all four sides are set to 0px through StyleBuilder instead of a hand-built
        // Margin.
        ap.setStyle(StyleBuilder.createStyleBuilder().withMargin("0px", "0px","0px","0px").build());
        return ap;
    }

    /**
     * 人员名称
     *
     * @param level
     * @param index
     * @return
     * @see LabelAp
     */
    public static LabelAp getPersonNameLabelAp(int level, int index){
        LabelAp nameAp = new LabelAp();
        nameAp.setId("personnamelabelap_" + level + "_" + index);
        // The fixed 21px height matches the height of the position info row, so the name and
        // position lines stack evenly.
        nameAp.setKey("personnamelabelap_" + level + "_" + index);
        nameAp.setFontSize(12);
        nameAp.setClickable(false);
        nameAp.setHeight(new LocaleString("21px"));
        nameAp.setForeColor("#212121");
        nameAp.setWidth(new LocaleString("100%"));
        return nameAp;
    }

    public static VectorAp getEyeVectorAp(int level , int index){
        VectorAp ap = new VectorAp();
        ap.setfontClass("kdfont kdfont-yanjing");
        ap.setId("eye_"+level+"_"+index);
        ap.setKey("eye_"+level+"_"+index);
        // The only control built here that is clickable; its key "eye_level_index" lets an event
        // handler tell which entry was clicked.
        ap.setClickable(true);
        return ap;
    }

    /**
     * 个人信息部分的布局
     *
     * @return
     * @see FlexPanelAp
     */
    public static FlexPanelAp getPersonInfoFlexPanelAp(){
        // Column container that stacks the person's text lines; the 4px left margin separates it
        // from the avatar.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("personinfoflexpanelap");
        flexPanelAp.setWrap(false);
        flexPanelAp.setDirection("column");
        flexPanelAp.setAlignItems("flex-start");
        flexPanelAp.setJustifyContent("flex-start");
        flexPanelAp.setWidth(new LocaleString("100%"));
        Style style = new Style();
        flexPanelAp.setStyle(style);
        Margin margin = new Margin();
        // 左边距
        margin.setLeft("4px");
        style.setMargin(margin);
        return flexPanelAp;
    }

    public static FlexPanelAp getPositionInfoFlexPanelAp(int level, int index){
        FlexPanelAp positionInfoPanelAp = new FlexPanelAp();
        // The key is fixed, so every position info row built here shares it, whatever level and
        // index are passed.
        positionInfoPanelAp.setKey("peopleetailpaneladp");
        positionInfoPanelAp.setWrap(false);
        positionInfoPanelAp.setDirection("row");
        positionInfoPanelAp.setAlignItems("center");
        positionInfoPanelAp.setJustifyContent("flex-statr");
        positionInfoPanelAp.setHeight(new LocaleString("21px"));
        positionInfoPanelAp.setWidth(new LocaleString("100%"));
        return positionInfoPanelAp;
    }

    /**
     * 头像Ap
     * @param level
     * @param index
     * @return
     * @see ImageAp
     */
    public static ImageAp getHeadImageAp(int level, int index){
        // A 40px square with a 20px radius renders as a circle. The key and id follow the same
        // "pictureap_level_index" scheme as the other per-entry controls.
        ImageAp pictureAp = new ImageAp();
        pictureAp.setWidth(new LocaleString("40px"));
        pictureAp.setHeight(new LocaleString("40px"));
        pictureAp.setRadius("20px");
        pictureAp.setKey("pictureap_" + level + "_" + index);
        pictureAp.setId("pictureap_" + level + "_" + index);
        // A default head image is set at build time; callers that have a real photo must replace
        // the image key themselves.
        pictureAp.setImageKey("/icons/pc/other/default_head.png");
        return pictureAp;
    }

    /**
     * 非人员信息的布局控件
     *
     * @return
     * @see FlexPanelAp
     */
    public static FlexPanelAp getNonPersonFlexPanelAp(){
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("nonpersonflexpanelap");
        flexPanelAp.setWrap(false);
        flexPanelAp.setDirection("row");
        flexPanelAp.setAlignItems("flex-start");
        flexPanelAp.setJustifyContent("flex-start");
        // The tip label is built and attached here, so the caller gets a ready placeholder row for
        // an entry that has no people.
        flexPanelAp.getItems().add(getNonPersonTipLabelAp());
        return flexPanelAp;
    }

    /**
     * 人员下没有数据时候的标签控件
     *
     * @return
     * @see LabelAp
     */
    private static LabelAp getNonPersonTipLabelAp(){
        // Private because it is only reached through getNonPersonFlexPanelAp, which wraps it in
        // its row container.
        LabelAp labelAp = new LabelAp();
        labelAp.setId("nonpersontiplabelap");
        labelAp.setKey("nonpersontiplabelap");
        labelAp.setFontSize(12);
        labelAp.setClickable(false);
        Style style = new Style();
        labelAp.setStyle(style);
        labelAp.setHeight(new LocaleString("42px"));
        labelAp.setForeColor("#212121");
        Padding padding = new Padding();
        padding.setTop("10px");
        style.setPadding(padding);
        // The label text comes from resource key TimelineControlApUtil_0 with the Chinese default
        // given here; the 42px height and 10px top padding align it with a person card.
        labelAp.setName(new LocaleString(ResManager.loadKDString("未设置","TimelineControlApUtil_0","hrmp-haos-business",new Object[0])));
        return labelAp;
    }

    /**
     * 修改人员panel为隐藏左边竖线
     */
    public static void modifyPeoplePanel(FlexPanelAp timelineFlexPanelAp){
        // Only the direct items of the given panel are searched, and at most one match is changed.
        // If no item has the key, nothing happens. Call it after the people panel has been added
        // to the container, so the last block shows no trailing line.
        timelineFlexPanelAp.getItems().stream()
            .filter(ap -> PEOPLE_PANEL_AP.equals(ap.getKey()))
            .findAny()
            .ifPresent(ap -> ap.getStyle().getBorder().setLeft("0px"));
    }

    /**
     * 修改人员信息panel为隐藏右边竖线
     */
    public static void modifyPersonPanel(FlexPanelAp peoplePanel){
        // Same lookup as modifyPeoplePanel, but by INTERNAL_PANEL among the person panel's direct
        // items; the right border is set to 0px to hide that segment. Each builder call returns a
        // new panel, so only the instance passed in is changed.
        peoplePanel.getItems().stream()
            .filter(ap -> INTERNAL_PANEL.equals(ap.getKey()))
            .findAny()
            .ifPresent(ap -> ap.getStyle().getBorder().setRight("0px"));
    }
}

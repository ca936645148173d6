/*
 * Holds one row of the lesson catalogue for FirstCatalogAdapter, where viewType marks it as a
 * parent lesson row or as the child row inserted under an expanded parent. Parent rows use Id,
 * Name and isExpand, and child rows use childData and ParentPos; the remaining fields are plain
 * values with accessors.
 */
package com.welvoza.yatikuApp.httpVideo.onlinelession;

import com.alibaba.fastjson.JSONArray;

public class LessonBean {
    /**
     * These match the adapter's private PARENTVIEW and CHILDVIEW values, which is how
     * getItemViewType tells rows apart; a bean left at the default viewType 0 matches neither.
     */
    public static final int PARENTVIEW = 1;
    public static final int CHILDVIEW = 2;
    private int viewType;
    /**
     * The adapter keeps at most one parent with this set and places that parent's child row at the
     * next index while it is true.
     */
    private boolean isExpand; //标记当前项是否是展开的
    private int allQuesOkCount;
    private int Id;
    private int TotalCount;
    private int SubDirectory;
    private int Type;
    private int InfoId;
    private String Name;
    private int Children;
    private String Timer;
    private int Taxis;
    private int Derive;
    /**
     * Null until the HTTP response is parsed into it; while it is null, the child row shows its
     * loading layout.
     */
    private JSONArray childData;
    /**
     * Set to the clicked parent's position when the adapter creates the child row.
     */
    private int ParentPos;          //当前绑定的 父布局位置

    public static int getPARENTVIEW() {
        return PARENTVIEW;
    }

    public static int getCHILDVIEW() {
        return CHILDVIEW;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public boolean isExpand() {
        return isExpand;
    }

    public void setExpand(boolean expand) {
        isExpand = expand;
    }

    private LessonBean child;
    public LessonBean getChild() {
        return child;
    }
    public void setChild(LessonBean child) {
        this.child = child;
    }
    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int getTotalCount() {
        return TotalCount;
    }

    public void setTotalCount(int totalCount) {
        TotalCount = totalCount;
    }

    public int getSubDirectory() {
        return SubDirectory;
    }

    public void setSubDirectory(int subDirectory) {
        SubDirectory = subDirectory;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public int getInfoId() {
        return InfoId;
    }

    public void setInfoId(int infoId) {
        InfoId = infoId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getChildren() {
        return Children;
    }

    public void setChildren(int children) {
        Children = children;
    }

    public String getTimer() {
        return Timer;
    }

    public void setTimer(String timer) {
        Timer = timer;
    }

    public int getTaxis() {
        return Taxis;
    }

    public void setTaxis(int taxis) {
        Taxis = taxis;
    }

    public int getDerive() {
        return Derive;
    }

    public void setDerive(int derive) {
        Derive = derive;
    }

    public int getAllQuesOkCount() {
        return allQuesOkCount;
    }

    public void setAllQuesOkCount(int allQuesOkCount) {
        this.allQuesOkCount = allQuesOkCount;
    }

    public JSONArray getChildData() {
        return childData;
    }

    public void setChildData(JSONArray childData) {
        this.childData = childData;
    }

    public int getParentPos() {
        return ParentPos;
    }

    public void setParentPos(int parentPos) {
        ParentPos = parentPos;
    }
}

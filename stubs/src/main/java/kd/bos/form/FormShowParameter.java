// Stand-in of the platform's form show parameter (keeps what is set on it).
package kd.bos.form;

public class FormShowParameter {
    private String formId;
    private String parentPageId;
    private String caption;
    private final OpenStyle openStyle = new OpenStyle();

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public void setCaption(String caption) { this.caption = caption; }
    public OpenStyle getOpenStyle() { return openStyle; }
    public String getParentPageId() { return parentPageId; }
    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }
    private final java.util.Map<String, Object> customParams = new java.util.HashMap<>();
    public Object getCustomParam(String key) { return customParams.get(key); }
    public java.util.Map<String, Object> getCustomParams() { return customParams; }
    private CloseCallBack closeCallBack;
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
    private String pageId;
    /** The page id given when the form is shown (null before). */
    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
}

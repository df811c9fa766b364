// Stand-in of the platform's form show parameter (keeps what is set on it).
package kd.bos.form;

public class FormShowParameter {
    private String formId;
    private String parentPageId;
    private String caption;
    private final OpenStyle openStyle = new OpenStyle();

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public OpenStyle getOpenStyle() { return openStyle; }
    public String getParentPageId() { return parentPageId; }
    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }
}

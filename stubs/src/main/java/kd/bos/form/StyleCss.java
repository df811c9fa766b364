// Stand-in of the platform's inline style of a form (keeps what is set on it).
package kd.bos.form;

public class StyleCss {
    private String width;
    private String height;

    public void setWidth(String width) { this.width = width; }
    public void setHeight(String height) { this.height = height; }
}

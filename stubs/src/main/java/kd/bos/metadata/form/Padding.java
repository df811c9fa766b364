// Stand-in of the platform's form-designer padding style part (keeps the sides set on it).
package kd.bos.metadata.form;

public class Padding {
    private String top;
    private String bottom;
    private String left;

    public void setTop(String top) { this.top = top; }
    public void setBottom(String bottom) { this.bottom = bottom; }
    public void setLeft(String left) { this.left = left; }
}

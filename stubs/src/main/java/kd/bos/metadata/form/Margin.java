// Stand-in of the platform's form-designer margin style part (keeps the sides set on it).
package kd.bos.metadata.form;

public class Margin {
    private String top;
    private String right;
    private String bottom;
    private String left;

    public String getTop() { return top; }
    public void setTop(String top) { this.top = top; }
    public void setRight(String right) { this.right = right; }
    public void setBottom(String bottom) { this.bottom = bottom; }
    public void setLeft(String left) { this.left = left; }
}

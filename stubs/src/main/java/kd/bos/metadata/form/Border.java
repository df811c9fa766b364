// Stand-in of the platform's form-designer border style part (keeps the sides set on it).
package kd.bos.metadata.form;

public class Border {
    private String top;
    private String right;
    private String bottom;
    private String left;

    public void setTop(String top) { this.top = top; }
    public String getRight() { return right; }
    public void setRight(String right) { this.right = right; }
    public void setBottom(String bottom) { this.bottom = bottom; }
    public String getLeft() { return left; }
    public void setLeft(String left) { this.left = left; }
}

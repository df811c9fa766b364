// Stand-in of the platform's form-designer control style (keeps margin, padding and border).
package kd.bos.metadata.form;

public class Style {
    private Margin margin;
    private Padding padding;
    private Border border;

    public Margin getMargin() { return margin; }
    public void setMargin(Margin margin) { this.margin = margin; }
    public void setPadding(Padding padding) { this.padding = padding; }
    public Border getBorder() { return border; }
    public void setBorder(Border border) { this.border = border; }
}

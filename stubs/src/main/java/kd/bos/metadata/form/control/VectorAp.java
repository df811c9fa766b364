// Stand-in of the platform's form-designer vector icon control (keeps what is set on it).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp<VectorAp> {
    private String fontClass;
    private int fontSize;
    private String foreColor;
    private String fontWeight;
    private boolean clickable;

    public void setfontClass(String fontClass) { this.fontClass = fontClass; }
    public void setFontSize(int fontSize) { this.fontSize = fontSize; }
    public void setForeColor(String foreColor) { this.foreColor = foreColor; }
    public void setFontWeight(String fontWeight) { this.fontWeight = fontWeight; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
}

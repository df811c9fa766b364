// Stand-in of the platform's form-designer label control (keeps what is set on it).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<LabelAp> {
    private int fontSize;
    private String foreColor;
    private String labelStyle;
    private boolean clickable;
    private String radius;

    public void setFontSize(int fontSize) { this.fontSize = fontSize; }
    public void setForeColor(String foreColor) { this.foreColor = foreColor; }
    public void setLabelStyle(String labelStyle) { this.labelStyle = labelStyle; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public void setRadius(String radius) { this.radius = radius; }
}

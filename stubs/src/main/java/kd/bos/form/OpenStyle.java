// Stand-in of the platform's form open style (keeps what is set on it).
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;
    private FloatingDirection floatingDirection;
    private String targetKey;
    private StyleCss inlineStyleCss;

    public void setShowType(ShowType showType) { this.showType = showType; }
    public void setFloatingDirection(FloatingDirection floatingDirection) { this.floatingDirection = floatingDirection; }
    public void setTargetKey(String targetKey) { this.targetKey = targetKey; }
    public void setInlineStyleCss(StyleCss inlineStyleCss) { this.inlineStyleCss = inlineStyleCss; }
}

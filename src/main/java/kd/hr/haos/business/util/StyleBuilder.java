/*
 * Fluent builder for control styles that carries only a margin: create it with createStyleBuilder,
 * optionally set the margin, then call build.
 */
package kd.hr.haos.business.util;

import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;

/**
 * 控件样式构建器
 */
public class StyleBuilder {

    private Margin margin;

    private StyleBuilder() {
    }

    public static StyleBuilder createStyleBuilder() {
        return new StyleBuilder();
    }

    /**
     * 外边距（上、右、下、左）
     */
    public StyleBuilder withMargin(String top, String right, String bottom, String left) {
        // Each call replaces any earlier margin; the four values are stored as the strings given.
        Margin margin = new Margin();
        margin.setTop(top);
        margin.setRight(right);
        margin.setBottom(bottom);
        margin.setLeft(left);
        this.margin = margin;
        return this;
    }

    public Style build() {
        Style style = new Style();
        // Without withMargin, the style gets a null margin.
        style.setMargin(margin);
        return style;
    }
}

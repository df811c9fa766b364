// Stand-in of the platform's form-designer flex panel (keeps its layout settings and child controls).
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp<FlexPanelAp> {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private boolean wrap;
    private String direction;
    private String alignItems;
    private String alignContent;
    private String justifyContent;
    private int grow;
    private int shrink;

    public List<ControlAp<?>> getItems() { return items; }
    public void setWrap(boolean wrap) { this.wrap = wrap; }
    public void setDirection(String direction) { this.direction = direction; }
    public void setAlignItems(String alignItems) { this.alignItems = alignItems; }
    public void setAlignContent(String alignContent) { this.alignContent = alignContent; }
    public void setJustifyContent(String justifyContent) { this.justifyContent = justifyContent; }
    public void setGrow(int grow) { this.grow = grow; }
    public void setShrink(int shrink) { this.shrink = shrink; }
}

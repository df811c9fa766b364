// Stand-in of the platform's app metadata: the app id and its flat menu list.
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.devportal.AppMenuElement;

public class AppMetadata {
    private String id;
    private String number;
    private List<AppMenuElement> appMenus = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public void setNumber(String number) { this.number = number; }
    public List<AppMenuElement> getAppMenus() { return appMenus; }
    public void setAppMenus(List<AppMenuElement> appMenus) { this.appMenus = appMenus; }
}

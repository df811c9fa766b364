// Stand-in of the HR platform's org tree model (keeps what is set on it).
package kd.hr.hbp.common.util.org.model;

public class OrgTreeModel {
    private boolean hisTree;

    public boolean isHisTree() { return hisTree; }
    public void setHisTree(boolean hisTree) { this.hisTree = hisTree; }
}

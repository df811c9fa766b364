// Stand-in of the platform's org reference property (a reference to bos_org, with the org function its metadata gives).
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    private String orgFunc;

    public OrgProp(String name, String kind, String refEntity) {
        super(name, kind, refEntity);
    }

    /** The org function, e.g. "01" (administrative); null when the metadata gives none. */
    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}

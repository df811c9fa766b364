// Stand-in of the platform's org reference property (a reference to bos_org, org function "01" = administrative).
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    public OrgProp(String name, String kind, String refEntity) {
        super(name, kind, refEntity);
    }

    public String getOrgFunc() {
        return "01";
    }
}

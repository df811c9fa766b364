/*
 * Nine integer occupation counts for one use-org tree node, filled through setters that turn null
 * into 0 and rolled up with add. Adding each child into its parent gives the parent the totals of
 * those children, so a full subtree total needs each child rolled up before it is added.
 */
package kd.hr.haos.business.service.staff.bean;

/**
 * Occupation figures of one use-org tree node; add sums a child's figures into the node.
 */
public class DutyOrgTreeDataBo {

    /**
     * Held as int, so a count that was never set reads 0 instead of null.
     */
    private int staff;
    private int holdStaff;
    private int inTranHoldStaff;
    private int inTranReleaseStaff;
    private int remainStaff;
    private int entryInTransit;
    private int transferInTransit;
    private int transferOutTransit;
    private int departInTransit;

    /**
     * Adds the nine counts field by field and leaves other unchanged; the sums use int arithmetic,
     * so very large totals wrap around instead of failing. Example: staff 5 plus a child's 3 gives
     * 8.
     */
    public void add(DutyOrgTreeDataBo other) {
        this.staff += other.staff;
        this.holdStaff += other.holdStaff;
        this.inTranHoldStaff += other.inTranHoldStaff;
        this.inTranReleaseStaff += other.inTranReleaseStaff;
        this.remainStaff += other.remainStaff;
        this.entryInTransit += other.entryInTransit;
        this.transferInTransit += other.transferInTransit;
        this.transferOutTransit += other.transferOutTransit;
        this.departInTransit += other.departInTransit;
    }

    /**
     * Every setter maps null to 0, so missing figures count as zero in later sums; staff and
     * remainStaff have no getter in this class.
     */
    public void setStaff(Integer staff) { this.staff = staff == null ? 0 : staff; }
    public int getHoldStaff() { return holdStaff; }
    public void setHoldStaff(Integer holdStaff) { this.holdStaff = holdStaff == null ? 0 : holdStaff; }
    public int getInTranHoldStaff() { return inTranHoldStaff; }
    public void setInTranHoldStaff(Integer inTranHoldStaff) { this.inTranHoldStaff = inTranHoldStaff == null ? 0 : inTranHoldStaff; }
    public int getInTranReleaseStaff() { return inTranReleaseStaff; }
    public void setInTranReleaseStaff(Integer inTranReleaseStaff) { this.inTranReleaseStaff = inTranReleaseStaff == null ? 0 : inTranReleaseStaff; }
    public void setRemainStaff(Integer remainStaff) { this.remainStaff = remainStaff == null ? 0 : remainStaff; }
    public int getEntryInTransit() { return entryInTransit; }
    public void setEntryInTransit(Integer entryInTransit) { this.entryInTransit = entryInTransit == null ? 0 : entryInTransit; }
    public int getTransferInTransit() { return transferInTransit; }
    public void setTransferInTransit(Integer transferInTransit) { this.transferInTransit = transferInTransit == null ? 0 : transferInTransit; }
    public int getTransferOutTransit() { return transferOutTransit; }
    public void setTransferOutTransit(Integer transferOutTransit) { this.transferOutTransit = transferOutTransit == null ? 0 : transferOutTransit; }
    public int getDepartInTransit() { return departInTransit; }
    public void setDepartInTransit(Integer departInTransit) { this.departInTransit = departInTransit == null ? 0 : departInTransit; }
}

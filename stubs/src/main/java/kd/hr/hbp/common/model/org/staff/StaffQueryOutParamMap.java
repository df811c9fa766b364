// Stand-in of the platform's staff occupation result map (key "D"+depEmpId or "C"+candidateId).
package kd.hr.hbp.common.model.org.staff;

import java.util.HashMap;

public class StaffQueryOutParamMap extends HashMap<String, StaffQueryOutParam> {
}

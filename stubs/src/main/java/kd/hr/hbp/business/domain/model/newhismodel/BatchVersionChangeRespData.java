// Stand-in of the HR platform's history-model answer for a batch: one entry per parameter, in order.
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.ArrayList;
import java.util.List;

public class BatchVersionChangeRespData {
    private final List<VersionChangeRespData> versionChangeRespDataList = new ArrayList<>();

    public List<VersionChangeRespData> getVersionChangeRespDataList() {
        return versionChangeRespDataList;
    }
}

// Stand-in of the HR platform's remote micro-service caller: hands on to the dispatcher's handlers per app, service and method.
package kd.hr.hbp.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

public class HRMServiceHelper {

    /** The answer of the handler registered with DispatchServiceHelper, or null when none is registered. */
    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        return DispatchServiceHelper.invokeBizService(null, app, service, method, args);
    }

    /** Same as invokeHRMPService; the cloud id is not part of the key. */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object[] args) {
        return DispatchServiceHelper.invokeBizService(cloud, app, service, method, args);
    }
}

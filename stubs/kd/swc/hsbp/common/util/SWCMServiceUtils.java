// Stand-in for the host platform: calls to other apps' services. The HR platform's publisher info
// is answered from the host's data; the payroll app is not here, so each call to it is recorded.
package kd.swc.hsbp.common.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SWCMServiceUtils {

    /** Each call to the payroll app: app, service, method and the list of its arguments. */
    public static final List<List<Object>> SWC_CALLS = new CopyOnWriteArrayList<>();

    public static Object invokeSWCService(String app, String service, String method, Object[] args) {
        SWC_CALLS.add(Arrays.asList(app, service, method, Arrays.asList(args)));
        return null;
    }

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        if (!"hbss".equals(app) || !"IHBSSService".equals(service) || !"getSimpleActionInfo".equals(method)) {
            throw new UnsupportedOperationException(app + "." + service + "." + method);
        }
        DynamicObject publisher = new SWCDataServiceHelper("hbss_msgpublisher").queryOne("",
                new QFilter[]{new QFilter("number", "=", args[0])});
        if (publisher == null) {
            return null;
        }
        Map<String, Object> actionInfo = new HashMap<>(8);
        for (String key : new String[]{"actionCloud", "actionApp", "publishBDId", "actionTypeId", "actionId"}) {
            actionInfo.put(key, publisher.get(key));
        }
        return actionInfo;
    }
}

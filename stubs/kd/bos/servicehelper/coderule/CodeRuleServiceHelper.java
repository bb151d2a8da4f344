// Stand-in for the host platform: a running number per entity.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicInteger> NUMBERS = new ConcurrentHashMap<>();

    public static String getNumber(String entityName, DynamicObject dyobj, String orgId) {
        int number = NUMBERS.computeIfAbsent(entityName, name -> new AtomicInteger()).incrementAndGet();
        return String.format("%s-%06d", entityName.toUpperCase(), number);
    }
}

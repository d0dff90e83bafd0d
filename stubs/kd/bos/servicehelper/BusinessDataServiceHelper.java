/*
 * Stand-in for the host platform's data service: keeps the records of each form in memory, by
 * form id. Loading gives copies, so a change counts only once it is saved.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, List<DynamicObject>> FORMS = new ConcurrentHashMap<>();

    /** The kept records of a form, for the save and delete stand-ins. */
    public static List<DynamicObject> records(String formId) {
        return FORMS.computeIfAbsent(formId, k -> new CopyOnWriteArrayList<>());
    }

    public static DynamicObject newDynamicObject(String formId) {
        return new DynamicObject(formId);
    }

    /** orderBy is "field" or "field asc|desc" on a numeric field; top below 1 means no limit. */
    public static DynamicObject[] load(String formId, String selectProperties, QFilter[] filters,
                                       String orderBy, int top) {
        Stream<DynamicObject> found = records(formId).stream()
                .filter(r -> Stream.of(filters).allMatch(f -> f.matches(r)));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> byField = Comparator.comparingLong(r -> ((Number) r.get(order[0])).longValue());
            found = found.sorted(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byField.reversed() : byField);
        }
        if (top > 0) {
            found = found.limit(top);
        }
        List<DynamicObject> copies = new ArrayList<>();
        found.forEach(r -> copies.add(r.copy()));
        return copies.toArray(new DynamicObject[0]);
    }
}

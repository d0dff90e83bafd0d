/*
 * Stand-in for the host platform's delete operation: removes every record of the form that
 * matches all the filters and returns how many.
 */
package kd.bos.servicehelper.operation;

import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String formId, QFilter[] filters) {
        List<DynamicObject> records = BusinessDataServiceHelper.records(formId);
        int before = records.size();
        records.removeIf(r -> Stream.of(filters).allMatch(f -> f.matches(r)));
        return before - records.size();
    }
}

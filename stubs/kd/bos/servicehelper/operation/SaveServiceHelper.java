/*
 * Stand-in for the host platform's save operation: a record with no id gets the next one and is
 * added to its form's records; one with an id replaces the kept record of that id.
 */
package kd.bos.servicehelper.operation;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] saved = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject entity = dataEntities[i];
            List<DynamicObject> records = BusinessDataServiceHelper.records(entity.getFormId());
            if (entity.get("id") == null) {
                entity.set("id", NEXT_ID.getAndIncrement());
            } else {
                records.removeIf(r -> entity.get("id").equals(r.get("id")));
            }
            records.add(entity.copy());
            saved[i] = entity;
        }
        return saved;
    }
}

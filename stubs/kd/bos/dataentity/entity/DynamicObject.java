/*
 * Stand-in for the host platform's data record: the fields of one record of a form, by name.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DynamicObject {

    private final String formId;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(formId);
        copy.values.putAll(values);
        return copy;
    }
}

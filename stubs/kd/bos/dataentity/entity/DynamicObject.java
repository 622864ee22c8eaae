/*
 * Stand-in for the platform's entity data object: one row of the table named after its entity.
 * A reference property holds the referenced id, which "name.id" reads.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String property) {
        return values.get(property.replaceFirst("\\.id$", ""));
    }

    public void set(String property, Object value) {
        values.put(property.replaceFirst("\\.id$", ""), value);
    }

    public Date getDate(String property) {
        return (Date) get(property);
    }

    public long getLong(String property) {
        Object value = get(property);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public BigDecimal getBigDecimal(String property) {
        return (BigDecimal) get(property);
    }
}

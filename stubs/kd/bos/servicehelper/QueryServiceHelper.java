/*
 * Stand-in for the platform's query helper: an entity is the table of its name, a property the
 * column of its name, and the filter values are bound as parameters.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        String[] properties = selectFields.trim().replaceAll("\\.id\\b", "").split("\\s*,\\s*");
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", properties))
                .append(" FROM ").append(entityName).append(" WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        for (QFilter filter : filters) {
            sql.append(" AND ").append(filter.getProperty()).append(' ').append(filter.getCp()).append(" ?");
            params.add(filter.getValue());
        }
        try (DataSet rows = DB.queryDataSet(entityName, null, sql.toString(), params.toArray())) {
            for (Row row : rows) {
                DynamicObject object = new DynamicObject(entityName);
                for (String property : properties) {
                    object.set(property, row.get(property));
                }
                return object;
            }
            return null;
        }
    }
}

/*
 * Stand-in for the treasury base library's data helper.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return QueryServiceHelper.queryOne(entityName, selectProperties, new QFilter("id", "=", pk).toArray());
    }
}

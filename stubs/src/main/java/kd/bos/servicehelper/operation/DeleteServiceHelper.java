/*
 * Stand-in for the platform's DeleteServiceHelper: removes from the in-memory store what the
 * filters match.
 */
package kd.bos.servicehelper.operation;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return DataStore.delete(entity, filters);
    }
}

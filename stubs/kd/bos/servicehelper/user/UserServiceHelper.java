/*
 * Stand-in for the host platform's user service: reads a user's record from the bos_user form of
 * the in-memory data stand-in.
 */
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    public static final String USER_FORM_ID = "bos_user";

    public static DynamicObject getUserInfoByID(long userId, String selectProperties) {
        DynamicObject[] users = BusinessDataServiceHelper.load(USER_FORM_ID, selectProperties,
                new QFilter("id", "=", userId).toArray(), null, 1);
        return users.length > 0 ? users[0] : null;
    }
}

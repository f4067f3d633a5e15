/*
 * Stand-in for the platform's PermissionServiceHelper: role permission grants held in memory, each
 * a role id, a form key and a permission item id.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.permission.model.PermResult;

public class PermissionServiceHelper {

    private static final Set<List<String>> GRANTS = new LinkedHashSet<>();

    public static synchronized void addRolePermission(String roleId, String formKey, String permItemId) {
        GRANTS.add(Arrays.asList(roleId, formKey, permItemId));
    }

    /**
     * The role's grants, each as [form key, permission item id].
     */
    public static synchronized List<String[]> getRolePermissions(String roleId) {
        List<String[]> grants = new ArrayList<>();
        GRANTS.stream().filter(g -> g.get(0).equals(roleId)).forEach(g -> grants.add(new String[]{g.get(1), g.get(2)}));
        return grants;
    }

    /**
     * For each filled row {form, item, target form, target item, role ids}, every role holding
     * (form, item), or only the listed roles where that array is not empty, also gets (target
     * form, target item). processInfo tells what was added.
     */
    public static synchronized PermResult appendPermItemAuthUpgrade(List<Object[]> params, StringBuilder processInfo) {
        for (Object[] row : params) {
            if (row.length == 0) {
                continue;
            }
            List<Object> roleIds = Arrays.asList((Object[]) row[4]);
            Set<String> roles = new LinkedHashSet<>();
            GRANTS.stream().filter(g -> g.get(1).equals(row[0]) && g.get(2).equals(row[1]))
                    .filter(g -> roleIds.isEmpty() || roleIds.stream().anyMatch(id -> String.valueOf(id).equals(g.get(0))))
                    .forEach(g -> roles.add(g.get(0)));
            for (String role : roles) {
                if (GRANTS.add(Arrays.asList(role, (String) row[2], (String) row[3]))) {
                    processInfo.append("role ").append(role).append(" granted ").append(row[2]).append('/').append(row[3]).append('\n');
                }
            }
        }
        return new PermResult(true);
    }
}

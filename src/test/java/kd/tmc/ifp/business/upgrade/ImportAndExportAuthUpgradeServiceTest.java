/*
 * The upgrade step: a role holding a listed permission item gets the import or export item too; a
 * role holding nothing listed gets nothing.
 */
package kd.tmc.ifp.business.upgrade;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The test covers one upgrade run over two roles that hold the same item under different entities.
 */
class ImportAndExportAuthUpgradeServiceTest {

    private static List<List<String>> grants(String role) {
        // Each element is wrapped with List::of so the result can be compared with the nested list
        // literals below.
        return PermissionServiceHelper.getRolePermissions(role).stream().map(List::of).toList();
    }

    @Test
    void addsTheImportItemToRolesHoldingAListedItem() {
        PermissionServiceHelper.addRolePermission("upgrade-test-holder", "ifp_editorgset", "4715a0df000000ac");
        // The same item under ifp_planedit does not qualify, so this role is the negative case.
        PermissionServiceHelper.addRolePermission("upgrade-test-other", "ifp_planedit", "4715a0df000000ac");

        UpgradeResult result = new ImportAndExportAuthUpgradeService().afterExecuteSqlWithResult("1.0", "1", "ifp", "x.sql");

        assertTrue(result.isSuccess());
        // The run succeeds with its level set to "warning".
        assertEquals("warning", result.getEl());
        // The new item is added under the same entity as the held one and comes after it.
        assertEquals(List.of(List.of("ifp_editorgset", "4715a0df000000ac"), List.of("ifp_editorgset", "4730fc9f000003ae")),
                grants("upgrade-test-holder"));
        // The other role keeps exactly its one grant.
        assertEquals(List.of(List.of("ifp_planedit", "4715a0df000000ac")), grants("upgrade-test-other"));
    }
}

/*
 * Upgrade hook that, after the SQL file runs, passes the fixed param table to
 * PermissionServiceHelper.appendPermItemAuthUpgrade. The result starts at warning level, and
 * success follows the returned PermResult, with the helper's collected process text as error info
 * on failure. Any exception is logged, written into the result and rethrown as a KDBizException
 * with the stack trace appended, so in that case no result is returned.
 */
package kd.tmc.ifp.business.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 导入导出按钮权限升级服务
 *
 */
public class ImportAndExportAuthUpgradeService extends PermUpgradeService implements IUpgradeService {
	private static Log logger = LogFactory.getLog(ImportAndExportAuthUpgradeService.class);

	/**
	 * Each filled row holds, in order, a form key, an id string, a form key, an id string and an
	 * empty Long array, and every filled row is followed by an empty Object[0]. The helper
	 * consumes this layout, so rows and their empty partners should stay together and in this
	 * order.
	 */
	private static List<Object[]> param = Arrays.asList(
			new Object[] { "ifp_planedittpl", "47156aff000000ac", "ifp_planedittpl", "4730fc9f000003ae",
					new Long[] {} },
			new Object[0],
			new Object[] { "ifp_planedittpl", "4715a0df000000ac", "ifp_planedittpl", "4730fc9f000003ae",
					new Long[] {} },
			new Object[0],
			new Object[] { "ifp_planedittpl", "47150e89000000ac", "ifp_planedittpl", "4730fc9f000004ae",
					new Long[] {} },
			new Object[0],
			new Object[] { "ifp_editorgset", "47156aff000000ac", "ifp_editorgset", "4730fc9f000003ae", new Long[] {} },
			new Object[0],
			new Object[] { "ifp_editorgset", "4715a0df000000ac", "ifp_editorgset", "4730fc9f000003ae", new Long[] {} },
			new Object[0],
			new Object[] { "ifp_editorgset", "47150e89000000ac", "ifp_editorgset", "4730fc9f000004ae", new Long[] {} },
			new Object[0],

			new Object[] { "ifp_editcolumnset", "47156aff000000ac", "ifp_editcolumnset", "4730fc9f000003ae",
					new Long[] {} },
			new Object[0],
			new Object[] { "ifp_editcolumnset", "4715a0df000000ac", "ifp_editcolumnset", "4730fc9f000003ae",
					new Long[] {} },
			new Object[0],
			new Object[] { "ifp_editcolumnset", "47150e89000000ac", "ifp_editcolumnset", "4730fc9f000004ae",
					new Long[] {} },
			new Object[0],

			new Object[] { "ifp_bizentitymap", "47156aff000000ac", "ifp_bizentitymap", "4730fc9f000003ae",
					new Long[] {} },
			new Object[0],
			new Object[] { "ifp_bizentitymap", "4715a0df000000ac", "ifp_bizentitymap", "4730fc9f000003ae",
					new Long[] {} },
			new Object[0],
			new Object[] { "ifp_bizentitymap", "47150e89000000ac", "ifp_bizentitymap", "4730fc9f000004ae",
					new Long[] {} },
			new Object[0]);

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// Set before the try so the level stays warning on both the success and the failure path.
		result.setEl("warning"); // 设置为警告
		try {
			result.setLog("Process Start");
			StringBuilder processInfo = new StringBuilder();
			// processInfo is filled by the helper and only read when the result is not ok.
			PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(param, processInfo);
			if (upgradeResult.isOk()) {
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				result.setErrorInfo(processInfo.toString());
			}
			result.setLog("Process End");
		} catch (Exception e) {
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
			String errorInfo = "Process Exception";
			logger.warn(errorInfo, e);
			// Because this rethrows, the caller never receives the result filled in the catch
			// block; it only sees the exception.
			throw new KDBizException(errorInfo + printMyStatckTrace(e));
		}
		return result;
	}

}

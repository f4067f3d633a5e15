/*
 * Stand-in for the platform's IUpgradeService: a step the platform's upgrade runs after a SQL
 * file.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}

/*
 * Stand-in for the platform's PermUpgradeService: the base of permission upgrade services.
 */
package kd.bos.permission.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PermUpgradeService {

    /**
     * The exception's stack trace as text.
     */
    public String printMyStatckTrace(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}

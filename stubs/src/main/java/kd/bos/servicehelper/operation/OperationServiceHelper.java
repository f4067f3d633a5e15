/*
 * Stand-in for the platform's OperationServiceHelper: runs an operation the way the platform does.
 * The validators and services registered for "entity.opKey" in ifp-operations.properties are
 * created anew for each run and handed the option. Every validator runs on every object; an object
 * with an error is dropped and its messages kept. The services then run beforeProcess and process
 * on the rest, the operation's standard action follows (save, submit, audit, unaudit, delete,
 * disable; other keys have none), then afterProcess and onReturnOperation. An exception before
 * afterProcess puts the store back as it was when the operation began.
 */
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class OperationServiceHelper {

    private static final Properties REGISTRATIONS = readRegistrations();

    /**
     * Runs the operation on the objects handed in, as they are (new ones included).
     */
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        List<AbstractTmcBizOppValidator> validators = new ArrayList<>();
        List<AbstractTmcBizOppService> services = new ArrayList<>();
        for (String className : REGISTRATIONS.getProperty(entity + "." + opKey, "").split(",")) {
            if (className.isBlank()) {
                continue;
            }
            Object plugin = newInstance(className.trim());
            if (plugin instanceof AbstractTmcBizOppValidator) {
                ((AbstractTmcBizOppValidator) plugin).setOption(option);
                validators.add((AbstractTmcBizOppValidator) plugin);
            } else {
                ((AbstractTmcBizOppService) plugin).setOption(option);
                services.add((AbstractTmcBizOppService) plugin);
            }
        }
        OperationResult result = new OperationResult();
        Object snapshot = DataStore.snapshot();
        DynamicObject[] data;
        try {
            List<ExtendedDataEntity> valid = new ArrayList<>();
            for (DynamicObject object : objects) {
                valid.add(new ExtendedDataEntity(object));
            }
            ExtendedDataEntity[] all = valid.toArray(new ExtendedDataEntity[0]);
            for (AbstractTmcBizOppValidator validator : validators) {
                validator.validate(all);
                validator.getErrors().forEach((extData, messages) -> {
                    valid.remove(extData);
                    result.getAllErrorInfo().addAll(messages);
                });
            }
            if (valid.isEmpty()) {
                return result;
            }
            data = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
            for (AbstractTmcBizOppService service : services) {
                service.beforeProcess(valid);
            }
            for (AbstractTmcBizOppService service : services) {
                service.process(data);
            }
            doStandardAction(opKey, entity, data);
        } catch (RuntimeException e) {
            DataStore.restore(snapshot);
            fail(result, e);
            return result;
        }
        try {
            for (AbstractTmcBizOppService service : services) {
                service.afterProcess(data);
            }
            result.setSuccess(result.getAllErrorInfo().isEmpty());
            for (AbstractTmcBizOppService service : services) {
                service.onReturnOperation(result);
            }
        } catch (RuntimeException e) {
            fail(result, e);
        }
        return result;
    }

    /**
     * Loads the objects with these ids (a missing id is skipped) and runs the operation on them.
     */
    public static OperationResult executeOperate(String opKey, String entity, Object[] ids, OperateOption option) {
        return executeOperate(opKey, entity, DataStore.load(entity, ids).toArray(new DynamicObject[0]), option);
    }

    private static void fail(OperationResult result, RuntimeException e) {
        result.setSuccess(false);
        result.getAllErrorInfo().add(e.getMessage() != null ? e.getMessage() : e.toString());
    }

    private static void doStandardAction(String opKey, String entity, DynamicObject[] data) {
        switch (opKey) {
            case "save":
                setBillStatus(data, null);
                break;
            case "submit":
                setBillStatus(data, "B");
                break;
            case "audit":
                setBillStatus(data, "C");
                break;
            case "unaudit":
                setBillStatus(data, "A");
                break;
            case "disable":
                for (DynamicObject object : data) {
                    object.set("enable", false);
                }
                DataStore.save(data);
                break;
            case "delete":
                List<Object> ids = new ArrayList<>();
                for (DynamicObject object : data) {
                    ids.add(object.getPkValue());
                }
                DataStore.delete(entity, new QFilter("id", "in", ids).toArray());
                break;
            default:
                break;
        }
    }

    /**
     * Sets the bill status (on save, SAVE where it is empty) where the entity has one, and stores
     * the objects.
     */
    private static void setBillStatus(DynamicObject[] data, String status) {
        for (DynamicObject object : data) {
            if (object.getDataEntityType().getProperty("billstatus") == null) {
                continue;
            }
            if (status != null) {
                object.set("billstatus", status);
            } else if (object.getString("billstatus") == null || object.getString("billstatus").isEmpty()) {
                object.set("billstatus", "A");
            }
        }
        DataStore.save(data);
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException("Cannot create the plug-in " + className + ": " + e);
        }
    }

    private static Properties readRegistrations() {
        Properties properties = new Properties();
        try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/ifp-operations.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}

package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for the host platform's service dispatch: asks the app's ServiceFactory
 * (kd.CLOUD.APP.mservice.ServiceFactory.getService(name)) for the service and calls the method of
 * that name and argument count on it.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object target = getService(cloud, app, service);
        try {
            return findMethod(target, method, args.length).invoke(target, args);
        } catch (InvocationTargetException e) {
            throw DispatchServiceHelper.<RuntimeException>rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Throws the service's own exception, checked or not, as the remote call would. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable e) throws T {
        throw (T) e;
    }

    public static Object getService(String cloud, String app, String service) {
        try {
            return Class.forName("kd." + cloud + "." + app + ".mservice.ServiceFactory").getMethod("getService", String.class).invoke(null, service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + service, e);
        }
    }

    public static Method findMethod(Object target, String method, int argCount) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == argCount) {
                return m;
            }
        }
        throw new IllegalArgumentException("no method " + method + " with " + argCount + " arguments on " + target.getClass().getName());
    }
}

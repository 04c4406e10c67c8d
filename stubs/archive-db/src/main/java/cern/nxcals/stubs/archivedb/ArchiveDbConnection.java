/*
 * Archive database stand-in for this project: H2 in Oracle mode behind a JDBC driver wrapper.
 * This class wraps H2's connection.
 */
package cern.nxcals.stubs.archivedb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

/**
 * A {@link Connection} that passes every call to H2's, after rewriting the SQL text given to
 * {@code prepareStatement} and {@code prepareCall} with {@link OracleSql}. A call of
 * {@code NXCALS_DATA_GET.get_data} gets the {@link DataGetProcedure} statement instead.
 */
final class ArchiveDbConnection implements InvocationHandler {
    private final Connection target;

    private ArchiveDbConnection(Connection target) {
        this.target = target;
    }

    static Connection wrap(Connection target) {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[] {Connection.class}, new ArchiveDbConnection(target));
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("equals") || name.equals("hashCode")) {
            return identity(self, method, args);
        }
        // This call never reaches H2, and any extra arguments of prepareCall, such as the result
        // set type, are ignored.
        if (name.equals("prepareCall") && DataGetProcedure.isCallOf((String) args[0])) {
            return DataGetProcedure.newCall(target);
        }
        if (name.startsWith("prepare") && args[0] instanceof String) {
            args[0] = OracleSql.rewrite((String) args[0]);
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Proxies are equal only to themselves.
     */
    static Object identity(Object self, Method method, Object[] args) {
        return method.getName().equals("equals") ? (Object) (self == args[0]) : (Object) System.identityHashCode(self);
    }
}

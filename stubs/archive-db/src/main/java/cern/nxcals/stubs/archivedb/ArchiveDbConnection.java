/*
 * Archive database stand-in for this project: H2 in Oracle mode behind a JDBC driver wrapper.
 * This class wraps H2's connection and statements.
 */
package cern.nxcals.stubs.archivedb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * A {@link Connection} that passes every call to H2's, after rewriting the SQL text given to
 * {@code prepareStatement}, {@code prepareCall}, {@code nativeSQL} and to the statements' execute
 * and {@code addBatch} methods with {@link OracleSql}. A call of {@code NXCALS_DATA_GET.get_data}
 * gets the {@link DataGetProcedure} statement instead.
 */
final class ArchiveDbConnection implements InvocationHandler {
    private final Connection target;
    private final Connection proxy;

    private ArchiveDbConnection(Connection target) {
        this.target = target;
        this.proxy = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[] {Connection.class}, this);
    }

    static Connection wrap(Connection target) {
        return new ArchiveDbConnection(target).proxy;
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("equals") || name.equals("hashCode")) {
            return identity(self, method, args);
        }
        if (name.equals("prepareCall") && DataGetProcedure.isCallOf((String) args[0])) {
            return DataGetProcedure.newCall(proxy, target);
        }
        if ((name.startsWith("prepare") || name.equals("nativeSQL")) && args[0] instanceof String) {
            args[0] = OracleSql.rewrite((String) args[0]);
        }
        Object result = call(target, method, args);
        if (result instanceof Statement) {
            return wrap((Statement) result, method.getReturnType());
        }
        return result;
    }

    private Statement wrap(Statement statement, Class<?> type) {
        Class<?> api = type == CallableStatement.class || type == PreparedStatement.class ? type : Statement.class;
        return (Statement) Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class<?>[] {api},
                (self, method, args) -> {
                    String name = method.getName();
                    if (name.equals("equals") || name.equals("hashCode")) {
                        return identity(self, method, args);
                    }
                    if ((name.startsWith("execute") || name.equals("addBatch")) && args != null
                            && args[0] instanceof String) {
                        args[0] = OracleSql.rewrite((String) args[0]);
                    } else if (name.equals("getConnection")) {
                        return proxy;
                    }
                    return call(statement, method, args);
                });
    }

    /**
     * Proxies are equal only to themselves.
     */
    static Object identity(Object self, Method method, Object[] args) {
        return method.getName().equals("equals") ? (Object) (self == args[0]) : (Object) System.identityHashCode(self);
    }

    static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}

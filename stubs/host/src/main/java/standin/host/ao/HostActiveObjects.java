/*
 * Backs Active Objects with one embedded H2 database, pooled by an H2 connection pool that is also
 * handed out as the host's DataSource. Each entity interface's table and columns are worked out
 * once, created if missing and cached. create, find, get, count and stream build plain SQL against
 * that table. Each row comes back wrapped in a Proxy whose Row handler serves getters from the
 * row's values and lets save() write back only the columns the setters changed.
 */
package standin.host.ao;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

import com.atlassian.activeobjects.external.ActiveObjects;

import net.java.ao.Accessor;
import net.java.ao.ActiveObjectsException;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Mutator;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.Table;

/**
 * Stand-in host: Active Objects on an embedded H2 database in the directory "ao" of the home
 * directory. An entity interface maps to table AO_ + its @Table name (else its simple name) in
 * upper snake case, with an ID identity column and one column per getter/setter property
 * (TokenName: TOKEN_NAME, ClientIP: CLIENT_IP; @Accessor/@Mutator name the column instead).
 * Tables and missing columns are made on first use. Each row is a java.lang.reflect.Proxy of
 * the entity interface holding the row's values; setters change them, save() writes the changed ones.
 */
@Component
public class HostActiveObjects implements ActiveObjects, DisposableBean {
    private final JdbcConnectionPool pool;
    private final Map<Class<?>, EntityInfo> infos = new ConcurrentHashMap<>();

    public HostActiveObjects() {
        final Path dir = Path.of(standin.host.Settings.home(), "ao").toAbsolutePath();
        pool = JdbcConnectionPool.create("jdbc:h2:file:" + dir.resolve("activeobjects"), "sa", "");
    }

    /** The host's database, as the products hand it out (database URL in system info). */
    @org.springframework.context.annotation.Bean
    public javax.sql.DataSource hostDataSource() {
        return pool;
    }

    /** What the host knows of one entity interface. */
    private record EntityInfo(Class<?> type, String table, Map<String, Class<?>> columns) {
    }

    static String snake(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z])([A-Z][a-z])", "$1_$2").toUpperCase();
    }

    /** The column a getter or setter stands for, or null when the method is no property. */
    static String column(Method method) {
        final Accessor accessor = method.getAnnotation(Accessor.class);
        final Mutator mutator = method.getAnnotation(Mutator.class);
        if (accessor != null) {
            return snake(accessor.value());
        }
        if (mutator != null) {
            return snake(mutator.value());
        }
        final String name = method.getName();
        final String property;
        if (name.startsWith("get") && name.length() > 3 && method.getParameterCount() == 0) {
            property = name.substring(3);
        } else if (name.startsWith("is") && name.length() > 2 && method.getParameterCount() == 0
                && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
            property = name.substring(2);
        } else if (name.startsWith("set") && name.length() > 3 && method.getParameterCount() == 1) {
            property = name.substring(3);
        } else {
            return null;
        }
        return snake(property);
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return "INT";
        }
        if (type == long.class || type == Long.class) {
            return "BIGINT";
        }
        if (type == boolean.class || type == Boolean.class) {
            return "BOOLEAN";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "DOUBLE PRECISION";
        }
        if (type == byte[].class) {
            return "VARBINARY";
        }
        if (java.util.Date.class.isAssignableFrom(type)) {
            return "TIMESTAMP";
        }
        // Any other type, including another entity interface, becomes a text column here, whereas
        // Active Objects stores a reference to another entity as a foreign key to that entity's
        // ID.
        return "CHARACTER VARYING";
    }

    private EntityInfo info(Class<?> type) {
        return infos.computeIfAbsent(type, t -> {
            final Table table = t.getAnnotation(Table.class);
            // Real Active Objects puts a hash of the plug-in key between AO_ and the entity name;
            // here the name has no such part, so two plug-ins with the same entity name share one
            // table.
            final String name = "AO_" + snake(table != null ? table.value() : t.getSimpleName());
            final Map<String, Class<?>> columns = new LinkedHashMap<>();
            for (Method method : t.getMethods()) {
                final String column = column(method);
                if (column != null && !column.equals("ID") && !column.equals("ENTITY_MANAGER") && !column.equals("ENTITY_TYPE")) {
                    columns.putIfAbsent(column, method.getParameterCount() == 1 ? method.getParameterTypes()[0] : method.getReturnType());
                }
            }
            try (Connection c = pool.getConnection(); Statement s = c.createStatement()) {
                s.execute("CREATE TABLE IF NOT EXISTS \"" + name + "\" (\"ID\" INT AUTO_INCREMENT PRIMARY KEY)");
                for (Map.Entry<String, Class<?>> e : columns.entrySet()) {
                    s.execute("ALTER TABLE \"" + name + "\" ADD COLUMN IF NOT EXISTS \"" + e.getKey() + "\" " + sqlType(e.getValue()));
                }
            } catch (SQLException e) {
                throw new ActiveObjectsException(e);
            }
            return new EntityInfo(t, name, columns);
        });
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type) {
        final EntityInfo info = info(type);
        try (Connection c = pool.getConnection();
             PreparedStatement s = c.prepareStatement("INSERT INTO \"" + info.table() + "\" DEFAULT VALUES", Statement.RETURN_GENERATED_KEYS)) {
            s.executeUpdate();
            try (ResultSet keys = s.getGeneratedKeys()) {
                keys.next();
                return proxy(info, type, keys.getInt(1), new HashMap<>());
            }
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K id) {
        final T[] found = find(type, Query.select().where("ID = ?", id));
        return found.length == 0 ? null : found[0];
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        final List<T> rows = new ArrayList<>();
        stream(type, query, rows::add);
        return rows.toArray((T[]) Array.newInstance(type, rows.size()));
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        try (Connection c = pool.getConnection()) {
            for (RawEntity<?> entity : entities) {
                final Row row = (Row) Proxy.getInvocationHandler(entity);
                try (PreparedStatement s = c.prepareStatement("DELETE FROM \"" + row.info.table() + "\" WHERE \"ID\" = ?")) {
                    s.setInt(1, row.id);
                    s.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type) {
        final EntityInfo info = info(type);
        try (Connection c = pool.getConnection(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM \"" + info.table() + "\"")) {
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> callback) {
        stream(type, Query.select(), callback);
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
        final EntityInfo info = info(type);
        final StringBuilder sql = new StringBuilder("SELECT ");
        if ("*".equals(query.getFields().trim())) {
            sql.append('*');
        } else {
            final Set<String> fields = new LinkedHashSet<>();
            fields.add("ID");
            for (String field : query.getFields().split(",")) {
                fields.add(field.trim().toUpperCase());
            }
            sql.append(String.join(", ", fields));
        }
        sql.append(" FROM \"").append(info.table()).append('"');
        if (query.getWhereClause() != null && !query.getWhereClause().isBlank()) {
            sql.append(" WHERE ").append(query.getWhereClause());
        }
        if (query.getOrderClause() != null && !query.getOrderClause().isBlank()) {
            sql.append(" ORDER BY ").append(query.getOrderClause());
        }
        if (query.getLimit() >= 0) {
            sql.append(" LIMIT ").append(query.getLimit());
        }
        if (query.getOffset() >= 0) {
            sql.append(" OFFSET ").append(query.getOffset());
        }
        final List<T> rows = new ArrayList<>();
        try (Connection c = pool.getConnection(); PreparedStatement s = c.prepareStatement(sql.toString())) {
            final Object[] params = query.getWhereParams();
            for (int i = 0; i < params.length; i++) {
                s.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = s.executeQuery()) {
                final ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    final Map<String, Object> values = new HashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        values.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                    }
                    rows.add(proxy(info, type, ((Number) values.get("ID")).intValue(), values));
                }
            }
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
        rows.forEach(callback::onRowRead);
    }

    private <T> T proxy(EntityInfo info, Class<T> type, int id, Map<String, Object> values) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new Row(info, id, values)));
    }

    /** One row: its id, values and the columns changed since the last save. */
    private final class Row implements InvocationHandler {
        private final EntityInfo info;
        private final int id;
        private final Map<String, Object> values;
        private final Set<String> changed = new LinkedHashSet<>();

        Row(EntityInfo info, int id, Map<String, Object> values) {
            this.info = info;
            this.id = id;
            this.values = values;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            final String name = method.getName();
            switch (name) {
                case "getID":
                    return id;
                case "save":
                    save();
                    return null;
                case "equals":
                    return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                            && Proxy.getInvocationHandler(args[0]) instanceof Row other
                            && other.info.table().equals(info.table()) && other.id == id;
                case "hashCode":
                    return info.table().hashCode() * 31 + id;
                case "toString":
                    return info.type().getSimpleName() + "{ID=" + id + "}";
                case "getEntityType":
                    return info.type();
                default:
                    break;
            }
            // RawEntity's init, getEntityManager and property-change listener methods get no
            // special handling here, unlike Active Objects: getEntityManager falls through to a
            // never-filled ENTITY_MANAGER value and gives null, and init and the listener methods
            // throw UnsupportedOperationException.
            final String column = column(method);
            if (column == null) {
                throw new UnsupportedOperationException(method.toString());
            }
            if (method.getParameterCount() == 1) {
                values.put(column, args[0]);
                changed.add(column);
                return null;
            }
            return convert(values.get(column), method.getReturnType());
        }

        private void save() {
            if (changed.isEmpty()) {
                return;
            }
            final List<String> columns = new ArrayList<>(changed);
            final StringBuilder sql = new StringBuilder("UPDATE \"").append(info.table()).append("\" SET ");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append('"').append(columns.get(i)).append("\" = ?");
            }
            sql.append(" WHERE \"ID\" = ?");
            try (Connection c = pool.getConnection(); PreparedStatement s = c.prepareStatement(sql.toString())) {
                for (int i = 0; i < columns.size(); i++) {
                    s.setObject(i + 1, values.get(columns.get(i)));
                }
                s.setInt(columns.size() + 1, id);
                s.executeUpdate();
                changed.clear();
            } catch (SQLException e) {
                throw new ActiveObjectsException(e);
            }
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            if (!type.isPrimitive()) {
                return null;
            }
            return Array.get(Array.newInstance(type, 1), 0);
        }
        if (value instanceof Number n) {
            if (type == int.class || type == Integer.class) {
                return n.intValue();
            }
            if (type == long.class || type == Long.class) {
                return n.longValue();
            }
            if (type == double.class || type == Double.class) {
                return n.doubleValue();
            }
            if (type == float.class || type == Float.class) {
                return n.floatValue();
            }
        }
        if (value instanceof java.sql.Timestamp t && type == java.util.Date.class) {
            return new java.util.Date(t.getTime());
        }
        return value;
    }

    @Override
    public void destroy() {
        pool.dispose();
    }
}

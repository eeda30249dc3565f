package com.gallerel.soa.repository.jdbc.resource;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.gallerel.soa.repository.EMFUtil;
import com.gallerel.soa.repository.jdbc.EMFSQLUtil;

/**
 * The resource of the repository's objects, kept in a database (see {@link EMFSQLUtil}
 * for the tables). Its contents are the root objects; every object it contains gets a
 * guid when it is attached. Objects are found by guid through {@link #getEObject(String)}.
 */
public class JDBCResource extends ResourceImpl {

    private final Connection connection;

    private final Collection<EClass> tableClasses;

    /** The objects as the database holds them, by guid. */
    private final Map<String, EObject> stored = new HashMap<String, EObject>();

    public JDBCResource(URI uri, Connection connection, Collection<EClass> tableClasses) {
        super(uri);
        this.connection = connection;
        this.tableClasses = tableClasses;
    }

    /**
     * Creates the missing tables and reads all objects of the database into the contents.
     *
     * @return whether the database held no object
     */
    public boolean open() throws SQLException {
        // Links are read only after every table, since a reference may point to an object of a
        // later table; the map keeps read order.
        Map<EObject, String> links = new LinkedHashMap<EObject, String>();
        Statement st = connection.createStatement();
        try {
            for (EClass eclass : tableClasses) {
                // The unquoted upper-case name matches the quoted upper-case name the CREATE TABLE
                // used.
                ResultSet tables = connection.getMetaData().getTables(null, null,
                        eclass.getName().toUpperCase(Locale.ROOT), null);
                boolean exists = tables.next();
                tables.close();
                if (!exists) {
                    // A new table holds no rows, so there is nothing to read.
                    st.executeUpdate(EMFSQLUtil.getCreateTable(eclass));
                    continue;
                }
                ResultSet rs = st.executeQuery("SELECT * FROM " + EMFSQLUtil.getTableName(eclass));
                while (rs.next()) {
                    EObject eobject = EcoreUtil.create(eclass);
                    for (EAttribute attr : EMFSQLUtil.getColumns(eclass)) {
                        Object value = EMFSQLUtil.fromSQL(rs, attr);
                        // A null column leaves the attribute at its default.
                        if (value != null) {
                            eobject.eSet(attr, value);
                        }
                    }
                    links.put(eobject, rs.getString(EMFSQLUtil.LINKS_COLUMN));
                    stored.put(EMFUtil.getGuid(eobject), eobject);
                }
                rs.close();
            }
        } finally {
            st.close();
        }
        for (Map.Entry<EObject, String> entry : links.entrySet()) {
            // Reading containment references sets each child's container, so only objects still
            // without one become roots below.
            readLinks(entry.getKey(), entry.getValue());
        }
        for (EObject eobject : links.keySet()) {
            if (eobject.eContainer() == null) {
                getContents().add(eobject);
            }
        }
        // Marked loaded so that the resource set does not try to load it from its URI.
        setLoaded(true);
        // True on a first start, and also when every table exists but is empty.
        return stored.isEmpty();
    }

    /**
     * Gives each object that is attached to this resource a guid, when it has none.
     */
    @Override
    public void attached(EObject eobject) {
        EMFUtil.giveGuid(eobject, false);
        // Covers objects that arrive with contents already inside them.
        for (Iterator<EObject> it = eobject.eAllContents(); it.hasNext();) {
            EMFUtil.giveGuid(it.next(), false);
        }
        super.attached(eobject);
    }

    /**
     * @return the objects of the contents that the database does not hold yet
     */
    public List<EObject> getNewObjects() {
        List<EObject> result = new ArrayList<EObject>();
        // All contents, so a new child of a stored object is new too.
        for (Iterator<EObject> it = getAllContents(); it.hasNext();) {
            EObject eobject = it.next();
            if (!isStored(eobject)) {
                result.add(eobject);
            }
        }
        return result;
    }

    /**
     * @return the objects that the database holds and the contents no longer do
     */
    public List<EObject> getRemovedObjects() {
        // A stored object counts as removed when it is no longer reachable from the contents,
        // whether taken out itself or inside a removed container.
        Set<EObject> present = new HashSet<EObject>();
        for (Iterator<EObject> it = getAllContents(); it.hasNext();) {
            present.add(it.next());
        }
        List<EObject> result = new ArrayList<EObject>();
        for (EObject eobject : stored.values()) {
            if (!present.contains(eobject)) {
                result.add(eobject);
            }
        }
        return result;
    }

    /**
     * @return whether the database holds the object
     */
    public boolean isStored(EObject eobject) {
        return stored.get(EMFUtil.getGuid(eobject)) == eobject;
    }

    /**
     * Writes the rows of the written objects and deletes those of the deleted ones, in one database transaction.
     */
    public void save(Collection<EObject> written, Collection<EObject> deleted) throws SQLException {
        // All deletes and inserts form one database transaction; autocommit is turned back on even
        // after a failure.
        connection.setAutoCommit(false);
        try {
            for (EObject eobject : deleted) {
                delete(eobject);
            }
            for (EObject eobject : written) {
                // A write replaces the whole row, so a new object and a changed one take the same
                // path.
                delete(eobject);
                insert(eobject);
            }
            connection.commit();
        } catch (SQLException | RuntimeException e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
        // The map changes only after the commit succeeded, so after a rollback isStored still
        // matches the database.
        for (EObject eobject : deleted) {
            stored.remove(EMFUtil.getGuid(eobject));
        }
        for (EObject eobject : written) {
            stored.put(EMFUtil.getGuid(eobject), eobject);
        }
    }

    /**
     * Runs an SQL condition on the table of the class.
     *
     * @param where the condition of a WHERE clause over the table's columns, such as {@code name = 'x'}
     * @return the objects whose rows match
     * @throws SQLException when the condition is not valid SQL or the class has no table
     */
    public List<EObject> queryObjects(EClass eclass, String where) throws SQLException {
        List<EObject> result = new ArrayList<EObject>();
        Statement st = connection.createStatement();
        try {
            // The condition's column names match the upper-case columns; only the guid is read,
            // and the objects come from memory.
            ResultSet rs = st.executeQuery("SELECT " + EMFSQLUtil.getColumnName(eclass.getEIDAttribute())
                    + " FROM " + EMFSQLUtil.getTableName(eclass) + " WHERE " + where);
            while (rs.next()) {
                // Rows whose guid is not in memory are skipped.
                EObject eobject = stored.get(rs.getString(1));
                if (eobject != null) {
                    result.add(eobject);
                }
            }
        } finally {
            st.close();
        }
        return result;
    }

    private void delete(EObject eobject) throws SQLException {
        EClass eclass = eobject.eClass();
        PreparedStatement ps = connection.prepareStatement("DELETE FROM " + EMFSQLUtil.getTableName(eclass)
                + " WHERE " + EMFSQLUtil.getColumnName(eclass.getEIDAttribute()) + " = ?");
        try {
            ps.setString(1, EMFUtil.getGuid(eobject));
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    private void insert(EObject eobject) throws SQLException {
        List<EAttribute> columns = EMFSQLUtil.getColumns(eobject.eClass());
        StringBuilder names = new StringBuilder();
        StringBuilder params = new StringBuilder();
        for (EAttribute attr : columns) {
            names.append(EMFSQLUtil.getColumnName(attr)).append(", ");
            params.append("?, ");
        }
        PreparedStatement ps = connection.prepareStatement("INSERT INTO " + EMFSQLUtil.getTableName(eobject.eClass())
                + " (" + names + EMFSQLUtil.LINKS_COLUMN + ") VALUES (" + params + "?)");
        try {
            int i = 1;
            for (EAttribute attr : columns) {
                Object value = EMFSQLUtil.toSQL(attr, eobject.eGet(attr));
                if (value == null) {
                    // setNull needs the column's type, which getSQLType gives as for the CREATE
                    // TABLE.
                    ps.setNull(i++, EMFSQLUtil.getSQLType(attr));
                } else {
                    ps.setObject(i++, value);
                }
            }
            // i is now the last placeholder, that of the links column.
            ps.setString(i, writeLinks(eobject));
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * @return the object's references (by guid) and many-valued attributes, one {@code feature=value} a line
     */
    private static String writeLinks(EObject eobject) {
        StringBuilder text = new StringBuilder();
        for (EStructuralFeature feature : eobject.eClass().getEAllStructuralFeatures()) {
            // Single-valued attributes have their own column; every stored reference and
            // many-valued attribute goes here.
            if (!EMFSQLUtil.isStored(feature) || feature instanceof EAttribute && !feature.isMany()) {
                continue;
            }
            Object value = eobject.eGet(feature);
            // A single value is wrapped so that both cases share the loop; nulls are left out and
            // read back as unset.
            for (Object v : feature.isMany() ? (Collection<?>) value : Collections.singletonList(value)) {
                if (v == null) {
                    continue;
                }
                String s = feature instanceof EReference ? EMFUtil.getGuid((EObject) v)
                    : EcoreUtil.convertToString(((EAttribute) feature).getEAttributeType(), v);
                // Encoding keeps newlines and '=' out of the value, so each line splits at its
                // first '='; for example a tags value x=1 gives tags=x%3D1.
                text.append(feature.getName()).append('=').append(code(s, true)).append('\n');
            }
        }
        return text.toString();
    }

    @SuppressWarnings("unchecked")
    private void readLinks(EObject eobject, String text) {
        // An empty text gives one empty line, which has no '=' and is skipped.
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            EStructuralFeature feature = eq < 0 ? null : eobject.eClass().getEStructuralFeature(line.substring(0, eq));
            // Lines of a feature the class no longer has are dropped.
            if (feature == null) {
                continue;
            }
            String s = code(line.substring(eq + 1), false);
            // A reference resolves only to an object read by open; a guid not held is dropped.
            Object value = feature instanceof EReference ? stored.get(s)
                : EcoreUtil.createFromString(((EAttribute) feature).getEAttributeType(), s);
            if (value == null) {
                continue;
            }
            // Many-valued lines are appended in the order written, which keeps the list order.
            if (feature.isMany()) {
                ((List<Object>) eobject.eGet(feature)).add(value);
            } else {
                eobject.eSet(feature, value);
            }
        }
    }

    private static String code(String text, boolean encode) {
        try {
            // UTF-8 is always supported by Java, so the catch is not reached.
            return encode ? URLEncoder.encode(text, "UTF-8") : URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

package com.gallerel.soa.repository.jdbc;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.gallerel.soa.repository.ModelRegistry;

/**
 * How EMF classes map to database tables: one table per concrete class with an ID
 * attribute, named after the class, with one column per single-valued attribute,
 * named after the attribute, and a CLOB column {@link #LINKS_COLUMN} for the
 * references and many-valued attributes.
 */
public final class EMFSQLUtil {

    /** The column holding an object's references and many-valued attributes. */
    public static final String LINKS_COLUMN = "EMF_LINKS";

    private EMFSQLUtil() {
    }

    /**
     * @return the classes with a table at and below the class
     */
    public static Collection<EClass> getTableClasses(EClass eclass, ModelRegistry registry) {
        List<EClass> result = new ArrayList<EClass>();
        for (EClass candidate : registry.getAllEClasses()) {
            if (isTableClass(candidate) && (candidate == eclass || eclass.isSuperTypeOf(candidate))) {
                result.add(candidate);
            }
        }
        return result;
    }

    /**
     * @return whether objects of the class are stored in a table of their own
     */
    public static boolean isTableClass(EClass eclass) {
        // The ID attribute gives the key column holding the guid; a class without one has no
        // table.
        return !eclass.isAbstract() && !eclass.isInterface() && eclass.getEIDAttribute() != null;
    }

    public static String getTableName(EClass eclass) {
        return quote(eclass.getName());
    }

    public static String getColumnName(EStructuralFeature feature) {
        return quote(feature.getName());
    }

    /** Upper case and quoted, so that unquoted names in a WHERE clause match and reserved words are allowed. */
    private static String quote(String name) {
        // Locale.ROOT keeps the upper-casing the same on every default locale.
        return '"' + name.toUpperCase(Locale.ROOT) + '"';
    }

    /**
     * @return whether the feature is stored (neither transient nor derived nor the container side of a containment)
     */
    public static boolean isStored(EStructuralFeature feature) {
        // The container side is not stored because reading the containing object's containment
        // reference sets it again.
        return !feature.isTransient() && !feature.isDerived()
            && !(feature instanceof EReference && ((EReference) feature).isContainer());
    }

    /**
     * @return the attributes that have a column of the class's table
     */
    public static List<EAttribute> getColumns(EClass eclass) {
        List<EAttribute> result = new ArrayList<EAttribute>();
        for (EAttribute attr : eclass.getEAllAttributes()) {
            // Many-valued attributes go into the links column instead.
            if (!attr.isMany() && isStored(attr)) {
                result.add(attr);
            }
        }
        return result;
    }

    /**
     * @return the {@link Types} of the attribute's column
     */
    public static int getSQLType(EAttribute attr) {
        // Primitive and boxed types share a column type, for example int and Integer both give
        // INTEGER.
        Class<?> c = EcoreUtil.wrapperClassFor(attr.getEAttributeType().getInstanceClass());
        if (c == Boolean.class) {
            return Types.BOOLEAN;
        } else if (c == Integer.class) {
            return Types.INTEGER;
        } else if (c == Long.class) {
            return Types.BIGINT;
        } else if (c == Short.class) {
            return Types.SMALLINT;
        } else if (c == Timestamp.class) {
            return Types.TIMESTAMP;
        } else if (c == String.class && "CLOB".equals(EcoreUtil.getAnnotation(attr, "dbhints", "type"))) {
            return Types.CLOB;
        }
        return Types.VARCHAR;
    }

    /**
     * @return the CREATE TABLE statement of the class's table
     */
    public static String getCreateTable(EClass eclass) {
        // For example a class Service with a String ID attribute id and an int version gives
        // CREATE TABLE "SERVICE" ("ID" VARCHAR(128) NOT NULL PRIMARY KEY, "VERSION" INTEGER,
        // EMF_LINKS CLOB).
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(getTableName(eclass)).append(" (");
        for (EAttribute attr : getColumns(eclass)) {
            int type = getSQLType(attr);
            sql.append(getColumnName(attr)).append(' ').append(JDBCType.valueOf(type).getName());
            if (type == Types.VARCHAR) {
                // Only VARCHAR takes a length; the ID column is the key and must be set.
                sql.append(attr.isID() ? "(128) NOT NULL PRIMARY KEY" : "(32672)");
            }
            sql.append(", ");
        }
        return sql.append(LINKS_COLUMN).append(" CLOB)").toString();
    }

    /**
     * @return the attribute's value as a column value: text for the columns of type VARCHAR
     */
    public static Object toSQL(EAttribute attr, Object value) {
        // Values of a VARCHAR column that are not Strings, such as enums, are stored in their EMF
        // string form.
        if (value != null && !(value instanceof String) && getSQLType(attr) == Types.VARCHAR) {
            return EcoreUtil.convertToString(attr.getEAttributeType(), value);
        }
        return value;
    }

    /**
     * @return the attribute's value read from its column of the current row
     */
    public static Object fromSQL(ResultSet rs, EAttribute attr) throws SQLException {
        // Upper case as in getColumnName, without the quotes that only SQL text needs.
        String column = attr.getName().toUpperCase(Locale.ROOT);
        int type = getSQLType(attr);
        if (type != Types.VARCHAR && type != Types.CLOB) {
            Object value = rs.getObject(column, EcoreUtil.wrapperClassFor(attr.getEAttributeType().getInstanceClass()));
            return rs.wasNull() ? null : value;
        }
        String text = rs.getString(column);
        // A String attribute's text is returned as is; other types are parsed back from the form
        // toSQL wrote.
        if (text == null || attr.getEAttributeType().getInstanceClass() == String.class) {
            return text;
        }
        return EcoreUtil.createFromString(attr.getEAttributeType(), text);
    }
}

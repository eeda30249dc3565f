/*
 * Creates model objects by reflection and converts Timestamp, URI and EEnum values to and from
 * strings, leaving every other case to EFactoryImpl. One naming rule maps an EClass's Java
 * interface to its implementation class.
 */
package com.gallerel.soa.model.impl;

import java.net.URI;
import java.sql.Timestamp;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Base of the model's factories: creates the {@code impl.XxxImpl} of an
 * EClass's interface and converts the Timestamp and URI data types and the
 * Java enums of the EEnums.
 */
public class ModelFactoryImpl extends EFactoryImpl {

    @Override
    public EObject create(EClass eClass) {
        Class<?> type = eClass.getInstanceClass();
        // For example, Artifact in com.gallerel.soa.model becomes
        // com.gallerel.soa.model.impl.ArtifactImpl.
        String name = type.getPackage().getName() + ".impl." + type.getSimpleName() + "Impl";
        try {
            // Loads with the interface's class loader and needs an accessible no-argument
            // constructor; any reflective failure becomes an IllegalArgumentException.
            return (EObject) Class.forName(name, true, type.getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier", e);
        }
    }

    @Override
    public Object createFromString(EDataType type, String value) {
        if (value != null && type.getInstanceClass() == Timestamp.class) {
            return Timestamp.valueOf(value);
        }
        if (value != null && type.getInstanceClass() == URI.class) {
            return URI.create(value);
        }
        if (value != null && type instanceof EEnum) {
            // Matches by literal string; an unknown string throws rather than yielding null, and a
            // match returns the enum constant that SOAModel stores as the literal's instance.
            EEnumLiteral literal = ((EEnum) type).getEEnumLiteralByLiteral(value);
            if (literal == null) {
                throw new IllegalArgumentException("The value '" + value + "' is not a literal of '" + type.getName() + "'");
            }
            return literal.getInstance();
        }
        return super.createFromString(type, value);
    }

    @Override
    public String convertToString(EDataType type, Object value) {
        // These toString forms are accepted by Timestamp.valueOf and URI.create, so values
        // round-trip.
        if (value instanceof Timestamp || value instanceof URI) {
            return value.toString();
        }
        return super.convertToString(type, value);
    }
}

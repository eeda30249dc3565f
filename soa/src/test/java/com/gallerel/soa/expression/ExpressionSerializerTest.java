/*
 * Tests ExpressionSerializer.deserialize on the text form of expressions. Parsed isnull, equals
 * and and-expressions must match or miss Ecore classes built in memory, and malformed text must be
 * refused with an IllegalArgumentException whose message holds that text.
 */
package com.gallerel.soa.expression;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.junit.Test;

import com.gallerel.soa.expression.serialization.ExpressionSerializer;

public class ExpressionSerializerTest {

    private static Expression read(String text) throws Exception {
        return (Expression) ExpressionSerializer.deserialize(text);
    }

    @Test
    public void readsIsNullEqualsAndConjunction() throws Exception {
        EPackage pkg = EcoreFactory.eINSTANCE.createEPackage();
        pkg.setName("model");
        EClass folder = EcoreFactory.eINSTANCE.createEClass();
        folder.setName("Folder");
        // This class has the same name as folder but never joins a package, so its ePackage stays
        // null; only an isnull test on ePackage, not a name check, tells the two apart.
        EClass loose = EcoreFactory.eINSTANCE.createEClass();
        loose.setName("Folder");
        pkg.getEClassifiers().add(folder);

        assertTrue(read("isnull:ePackage").matches(loose));
        assertFalse(read("isnull:ePackage").matches(folder));
        assertTrue(read("equals:ePackage.name=model").matches(folder));
        // The and-form takes its parenthesised operands with or without a space between them; the
        // next line fails only because folder's package is named "model".
        assertTrue(read("and:(equals:name=Folder) (equals:ePackage.name=model)").matches(folder));
        assertFalse(read("and:(equals:name=Folder)(equals:ePackage.name=other)").matches(folder));
    }

    @Test
    public void refusesTextThatIsNotEmfql() throws Exception {
        for (String bad : new String[] {"parent", "isnull:", "equals:name", "and:(isnull:a", "and:x(isnull:a)", "or:(isnull:a)"}) {
            try {
                ExpressionSerializer.deserialize(bad);
                // AssertionError is not an IllegalArgumentException, so the catch below does not
                // swallow it when a text is accepted.
                throw new AssertionError("accepted " + bad);
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().contains(bad));
            }
        }
    }
}

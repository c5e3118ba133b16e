package com.ralravia.automate.workflow.core.utils.general;

import com.ralravia.automate.workflow.core.execution.operations.DummyOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/** Contains a collection of helper methods for reflection. */
public class ReflectionUtils {

    /** Gets all the classes for the operations, excluding implementation classes. */
    public static List<Class<? extends Operation>> getOperationClasses() throws IOException, URISyntaxException {
        return getOperationClasses(false);
    }

    /**
     * Returns the non-abstract {@link Operation} classes in the operations package, excluding the dummy operation.
     * Classes whose names end with "Implementation" are only included when requested.
     */
    public static List<Class<? extends Operation>> getOperationClasses(boolean includeImplementations)
            throws IOException, URISyntaxException {
        String operationsPackage = "com.ralravia.automate.workflow.core.execution.operations";

        List<Class<?>> classes = com.ralravia.automate.utils.general.ReflectionUtils
                .getClassesForPackage(operationsPackage, Operation.class);
        List<Class<? extends Operation>> operationClasses = new ArrayList<>();

        for (Class<?> clazz : classes) {
            // Skip the special case "dummy" operation
            if (clazz.equals(DummyOperation.class)) {
                continue;
            }

            boolean skipAbstractClass = Modifier.isAbstract(clazz.getModifiers());
            // Implementation classes are left out by default; the caller has to ask for them.
            boolean skipImplementation = !includeImplementations && clazz.getSimpleName().endsWith("Implementation");
            if (skipAbstractClass || skipImplementation) {
                continue;
            }

            operationClasses.add(clazz.asSubclass(Operation.class));
        }
        return operationClasses;
    }

    /**
     * Returns the implementation of the operation class, which is not included in the list of operations. The objects
     * in the returned implementation are copies of the objects in the input Operation. Disabled operations and
     * operations that already are implementations are returned unchanged.
     *
     * @param operation - the operation to convert
     * @return the implementation associated with the operation
     */
    public static Operation getOperationImplementation(Operation operation) throws CannotResolveClassException,
            ConversionException {
        XStream xstream = new XStream(new PureJavaReflectionProvider());
        xstream.ignoreUnknownElements();
        // Only types under com.ralravia.automate may be deserialized.
        xstream.allowTypesByWildcard(new String[] {"com.ralravia.automate.**"});
        if (!operation.disabled) {

            // Serialized before the implementation check, so the conversion works on a copy of the
            // operation's state.
            String xmlText = xstream.toXML(operation);
            if (operation.getClass().getName().endsWith("Implementation")) {// already an implementation class
                return operation;
            }
            // Renaming the class in the XML makes XStream rebuild the same fields as the
            // Implementation class, e.g. FooOperation becomes FooOperationImplementation. Every
            // occurrence of the name is replaced, including inside field values.
            xmlText = xmlText.replace(operation.getClass().getName(), operation.getClass().getName() + "Implementation");
            // Fails with CannotResolveClassException when no Implementation class exists.
            Object operationImplementation = xstream.fromXML(xmlText);
            Operation implementation = (Operation) operationImplementation;
            return implementation;
        }
        return operation;
    }
}

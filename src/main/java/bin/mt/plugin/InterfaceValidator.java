/*
 * Loads each configured class by name through the given class loader, without initializing it, and
 * checks that the host could create it: it must be a concrete public class with a public
 * no-argument constructor. validate checks the main preference first and then each interface name
 * in order. validateClass appends at most one message per name to the shared list, so an empty
 * result means every class passed.
 */
package bin.mt.plugin;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks that the classes named in the config can be created by name, as the host app does.
 */
public class InterfaceValidator {
    private final ClassLoader classLoader;

    public InterfaceValidator(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * A null or empty mainPreference and a null interfaces array are skipped. Messages come out in
     * argument order, main preference first.
     */
    public List<String> validate(String mainPreference, String[] interfaces) {
        var errors = new ArrayList<String>();
        if (mainPreference != null && !mainPreference.isEmpty()) {
            validateClass("mainPreference", mainPreference, errors);
        }
        if (interfaces != null) {
            for (var name : interfaces) {
                validateClass("interfaces", name, errors);
            }
        }
        return errors;
    }

    private void validateClass(String setting, String className, List<String> errors) {
        var where = setting + ": " + className + " ";
        Class<?> clazz;
        try {
            // Not initialized: static initializers of the plugin must not run in the build
            clazz = Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException | LinkageError e) {
            // LinkageError is caught as well, so a class that exists but cannot be linked is also
            // reported as not found.
            errors.add(where + "not found");
            return;
        }
        var modifiers = clazz.getModifiers();
        // The checks exclude one another, so each class gets only its first fault. The interface
        // test comes first because interfaces also carry the abstract modifier and would otherwise
        // be reported as abstract.
        if (clazz.isInterface()) {
            errors.add(where + "is an interface");
        } else if (Modifier.isAbstract(modifiers)) {
            errors.add(where + "is abstract");
        } else if (!Modifier.isPublic(modifiers)) {
            errors.add(where + "is not public");
        } else {
            try {
                // getConstructor finds only public constructors. A public class with no declared
                // constructor passes through its implicit one, while a class whose only
                // constructor is Arg(int) fails.
                clazz.getConstructor();
            } catch (NoSuchMethodException | LinkageError e) {
                errors.add(where + "has no public no-argument constructor");
            }
        }
    }
}

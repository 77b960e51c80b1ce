package icepick;

import android.os.Bundle;

/**
 * Stand-in for Icepick's entry point (the library is not served). It finds the generated
 * X$$Icepick injector of the target's class, or of the nearest superclass that has one, and lets
 * it save or restore the @State fields.
 */
public class Icepick {

    public static <T> void restoreInstanceState(T target, Bundle state) {
        Injector.Object<T> injector = injectorFor(target);
        if (injector != null) {
            injector.restore(target, state);
        }
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
        Injector.Object<T> injector = injectorFor(target);
        if (injector != null) {
            injector.save(target, state);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Injector.Object<T> injectorFor(T target) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                return (Injector.Object<T>) Class.forName(type.getName() + "$$Icepick")
                        .getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // No injector for this class; look at its superclass.
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to create the injector of " + type.getName(), e);
            }
        }
        return null;
    }
}

/*
 * Thin wrappers over Java reflection that reach classes by name at run time. isClassExists answers
 * without throwing. The other helpers look up a public method or a constructor and invoke it,
 * passing any reflection failure up as Exception, so callers must catch it. Static calls pass null
 * as the target, and the no-argument overloads delegate with an empty parameter type array.
 */
package games.my.mrgs.internal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Calls into optional classes that may be missing from the app.
 */
public final class MRGSReflection {
    private MRGSReflection() {}

    /**
     * An instance made by reflection.
     */
    public static final class ReflectedInstance {
        private final Object instance;

        ReflectedInstance(Object instance) {
            this.instance = instance;
        }

        public Object getOriginalInstance() {
            return instance;
        }
    }

    public static boolean isClassExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public static Object invokeStaticMethodWithResult(String className, String methodName) throws Exception {
        return invokeStaticMethodWithResult(className, methodName, new Class<?>[0]);
    }

    public static Object invokeStaticMethodWithResult(String className, String methodName, Class<?>[] parameterTypes,
                                                      Object... args) throws Exception {
        // getMethod finds only public methods, inherited ones included. The parameter types must
        // match exactly: for example int.class, not Integer.class.
        Method method = Class.forName(className).getMethod(methodName, parameterTypes);
        return method.invoke(null, args);
    }

    public static Object invokeDynamicMethod(Object target, String methodName) throws Exception {
        return invokeDynamicMethod(target, methodName, new Class<?>[0]);
    }

    public static Object invokeDynamicMethod(Object target, String methodName, Class<?>[] parameterTypes,
                                             Object... args) throws Exception {
        // The method is looked up on the target's run-time class, so a null target throws
        // NullPointerException.
        Method method = target.getClass().getMethod(methodName, parameterTypes);
        return method.invoke(target, args);
    }

    /**
     * The constant of that name of an enum class.
     */
    public static Object getEnumValue(String enumClassName, String name) throws Exception {
        Method valueOf = Class.forName(enumClassName).getMethod("valueOf", String.class);
        // An unknown constant name makes valueOf throw, and the error arrives wrapped in
        // InvocationTargetException.
        return valueOf.invoke(null, name);
    }

    /**
     * A new instance made with the class's no-argument constructor, even a non-public one.
     */
    public static ReflectedInstance createDeclaredInstance(String className) throws Exception {
        Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
        // Needed because getDeclaredConstructor also returns private constructors, which
        // newInstance would otherwise refuse.
        constructor.setAccessible(true);
        return new ReflectedInstance(constructor.newInstance());
    }
}

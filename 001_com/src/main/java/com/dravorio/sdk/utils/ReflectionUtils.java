/*
 * Wraps java.lang.reflect lookups by class name so callers can use classes that may be absent at
 * runtime, such as the advertising id client used by PZDevice. The invoke helpers and
 * createInstance resolve only public members with an exact parameter type list and pass every
 * checked reflection exception to the caller. classExists and methodExists turn failures into
 * false instead.
 */
package com.dravorio.sdk.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionUtils {

    public static Class forName(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    public static boolean classExists(String className) {
        boolean exists = false;

        try {
            // Class.forName also initializes the class, running its static initializers; only
            // ClassNotFoundException is caught, so errors raised during loading or initialization
            // propagate.
            Class classObject = Class.forName(className);
            exists = (classObject != null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return exists;
    }

    public static boolean methodExists(String className, String methodName) {
        boolean exists = false;

        try {
            Class<?> classObject = Class.forName(className);
            // Looks up a public method with no parameters, inherited ones included; a method that
            // exists only with parameters gives false.
            classObject.getMethod(methodName);

            exists = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return exists;
    }

    public static Object createInstance(String className, Class[] cArgs, Object... aArgs) throws
            ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException,
            InvocationTargetException {

        Class<?> classObject = Class.forName(className);
        Constructor<?> objConstructor = classObject.getConstructor(cArgs);

        // Exceptions thrown by the constructor itself arrive wrapped in InvocationTargetException.
        return objConstructor.newInstance(aArgs);
    }

    public static Object createDefaultInstance(String className) throws ClassNotFoundException, InstantiationException,
            IllegalAccessException {
        Class classObject = forName(className);
        return createDefaultInstance(classObject);
    }

    public static Object createDefaultInstance(Class classObject) throws InstantiationException, IllegalAccessException {
        // Requires a no-argument constructor accessible from this class.
        return classObject.newInstance();
    }

    public static Object invokeStaticMethod(String className, String methodName, Class[] cArgs, Object... aArgs) throws
            ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class<?> classObject = Class.forName(className);
        return invokeMethod(classObject, methodName, null, cArgs, aArgs);
    }

    public static Object invokeInstanceMethod(String className, String methodName, Class[] cArgs, Object... aArgs)
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException,
            InvocationTargetException {

        Class<?> classObject = Class.forName(className);
        // Builds a fresh instance with the no-arg constructor on every call, so no state carries
        // over between calls.
        return invokeMethod(classObject, methodName, createDefaultInstance(className), cArgs, aArgs);
    }

    /**
     * A String target resolves to the class-name overload above, because String is more specific
     * than Object.
     */
    public static Object invokeInstanceMethod(Object target, String methodName, Class[] cArgs, Object... aArgs) throws
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class classObject = target.getClass();
        return invokeMethod(classObject, methodName, target, cArgs, aArgs);
    }

    private static Object invokeMethod(Class classObject, String methodName, Object target, Class[] cArgs,
                                       Object... aArgs) throws
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // getMethod finds public methods only, inherited ones included; with a null target, invoke
        // requires the method to be static.
        Method methodObject = classObject.getMethod(methodName, cArgs);
        return methodObject.invoke(target, aArgs);
    }
}

package com.obterex.sdk.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods by name: static ones on a class named at run time, instance ones on a given
 * object. A null Class[] means a method without parameters.
 */
public class ReflectionUtils {

    public static Object invokeStaticMethod(String className, String methodName, Class[] cArgs, Object... aArgs) throws
            ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class<?> classObject = Class.forName(className);
        return invokeMethod(classObject, methodName, null, cArgs, aArgs);
    }

    public static Object invokeInstanceMethod(Object target, String methodName, Class[] cArgs, Object... aArgs) throws
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class classObject = target.getClass();
        return invokeMethod(classObject, methodName, target, cArgs, aArgs);
    }

    private static Object invokeMethod(Class classObject, String methodName, Object target, Class[] cArgs,
                                       Object... aArgs) throws
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method methodObject = classObject.getMethod(methodName, cArgs);
        return methodObject.invoke(target, aArgs);
    }
}

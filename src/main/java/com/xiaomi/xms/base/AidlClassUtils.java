/*
 * Finds, through reflection, the AIDL-generated interface that a Connection subclass is typed
 * with. From that interface and its nested $Stub and $Default classes it reads the service name,
 * the transaction count, the asInterface method and the process-wide default implementation.
 * getServiceInterface walks from Connection down the subclass chain and takes the first type
 * argument that isAidlClass accepts; the other package-level methods then work on that interface
 * class. Each package-level method catches its own exceptions, logs them and returns null, -1 or
 * nothing instead of throwing. Loaded classes, fields and methods are kept in three static
 * concurrent maps shared by all callers.
 */
package com.xiaomi.xms.base;

import android.os.IBinder;
import android.os.IInterface;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public class AidlClassUtils {

    private static final String TAG = "AidlClassUtils";

    /**
     * Keyed by fully qualified name, so each $Stub or $Default class goes through Class.forName
     * only on first use.
     */
    private static final Map<String, Class<?>> classCache = new ConcurrentHashMap<>();
    /**
     * Keys join the class's toString with the member name; methodCache also appends the parameter
     * types, so overloads get separate entries.
     */
    private static final Map<String, Field> fieldCache = new ConcurrentHashMap<>();
    private static final Map<String, Method> methodCache = new ConcurrentHashMap<>();

    /**
     * Returns null when connection is null, when no AIDL interface is found, or when any
     * reflection step fails.
     */
    static <T extends IInterface> Class<T> getServiceInterface(Connection<T> connection) {
        if (connection == null) return null;

        try {
            Class<T> serviceInterfaceClass = null;
            Stack<Class<?>> classStack = new Stack<>();
            // Example: for class MyConn extends Connection<IFoo>, the stack ends up holding
            // [Connection, MyConn] in that order.
            findConnectionClassStack(connection.getClass(), classStack);

            // A Stack iterates from index 0, so the search starts at Connection and moves toward
            // the concrete class. The first class whose generic superclass or interfaces name an
            // AIDL interface wins; in the example, Connection yields nothing and MyConn yields
            // IFoo.
            for (Class<?> checkClass : classStack) {
                Class<?> serviceClass = findAidlGeneratedClass(checkClass);
                if (serviceClass != null) {
                    //noinspection unchecked
                    serviceInterfaceClass = (Class<T>) serviceClass;
                    break;
                }
            }

            return serviceInterfaceClass;
        } catch (Exception e) {
            XmsLog.error(TAG, "getServiceInterfaceByConnection error", e);
        }

        return null;
    }

    static String getServiceName(Class<?> serviceInterfaceClass) {
        if (serviceInterfaceClass == null) return null;

        String serviceName = null;
        try {
            // getDeclaredField only sees fields declared on this exact class, not inherited ones;
            // the static field is read with a null receiver.
            Field nameField = getCachedField(serviceInterfaceClass, "SERVICE_NAME");
            serviceName = (String) nameField.get(null);
        } catch (Exception e) {
            XmsLog.error(TAG, "getServiceName error", e);
        }

        return serviceName;
    }

    /**
     * Returns -1 for a null class or when the $Stub class can't be read. Otherwise it returns the
     * number of declared fields whose names start with TRANSACTION_, for example 3 for a stub with
     * three such constants.
     */
    static int getTransactionCount(Class<?> serviceInterfaceClass) {
        if (serviceInterfaceClass == null) return -1;

        int count = -1;
        try {
            Class<?> serviceStubClass = loadClass(serviceInterfaceClass.getName() + "$Stub");
            // Set to 0 only after the $Stub class loads, so -1 still marks a load failure.
            count = 0;
            for (Field field : serviceStubClass.getDeclaredFields()) {
                if (field.getName().startsWith("TRANSACTION_")) {
                    count++;
                }
            }
        } catch (Exception e) {
            XmsLog.error(TAG, "getTransactionCount error", e);
        }

        return count;
    }

    static Method getAsInterfaceMethod(Class<?> serviceInterfaceClass) {
        if (serviceInterfaceClass == null) return null;

        Method methodAsInterface = null;
        try {
            Class<?> serviceStubClass = loadClass(serviceInterfaceClass.getName() + "$Stub");
            // Resolves the static asInterface(IBinder) on the stub; ConnectionInfo later invokes
            // it with a null receiver to turn a raw binder into the interface.
            methodAsInterface = getCachedMethod(serviceStubClass, "asInterface", IBinder.class);
        } catch (Exception e) {
            XmsLog.error(TAG, "getAsInterfaceMethod error", e);
        }

        return methodAsInterface;
    }

    /**
     * Reads the stub's static default implementation; null means either that none is set or that
     * the lookup failed.
     */
    static Object getDefaultImpl(Class<?> serviceInterfaceClass) {
        if (serviceInterfaceClass == null) return null;

        Object target = null;
        try {
            Class<?> serviceStubClass = loadClass(serviceInterfaceClass.getName() + "$Stub");
            Method method = getCachedMethod(serviceStubClass, "getDefaultImpl");
            target = method.invoke(null);
        } catch (Exception e) {
            XmsLog.error(TAG, "getDefaultImpl error", e);
        }

        return target;
    }

    static void setDefaultImpl(Class<?> serviceInterfaceClass, Object defaultImplement) {
        if (serviceInterfaceClass == null) return;

        try {
            Class<?> serviceStubClass = loadClass(serviceInterfaceClass.getName() + "$Stub");
            // The setter is resolved with the interface class as its parameter type, so
            // defaultImplement must implement that interface or invoke fails, and the failure is
            // only logged.
            Method setDefaultImplMethod = getCachedMethod(serviceStubClass, "setDefaultImpl", serviceInterfaceClass);
            setDefaultImplMethod.invoke(null, defaultImplement);
        } catch (Exception e) {
            XmsLog.error(TAG, "setDefaultImpl error", e);
        }
    }

    /**
     * Instantiates the nested $Default class through its no-argument constructor; returns null on
     * any failure.
     */
    static Object newInstanceDefault(Class<?> serviceInterfaceClass) {
        if (serviceInterfaceClass == null) return null;

        Object target = null;
        try {
            Class<?> serviceDefaultClass = loadClass(serviceInterfaceClass.getName() + "$Default");
            target = serviceDefaultClass.newInstance();
        } catch (Exception e) {
            XmsLog.error(TAG, "newInstanceDefault error", e);
        }

        return target;
    }

    /**
     * The cache is checked before Class.forName; a ClassNotFoundException goes to the caller and
     * nothing is cached for that name.
     */
    private static Class<?> loadClass(String className) throws ClassNotFoundException {
        Class<?> clazz = classCache.get(className);
        if (clazz == null) {
            clazz = Class.forName(className);
            classCache.put(className, clazz);
        }

        return clazz;
    }

    private static Field getCachedField(Class<?> clazz, String name) throws NoSuchFieldException {
        String cacheKey = clazz.toString() + "/" + name;
        Field field = fieldCache.get(cacheKey);
        if (field == null) {
            field = clazz.getDeclaredField(name);
            fieldCache.put(cacheKey, field);
        }

        return field;
    }

    @SuppressWarnings("SameParameterValue")
    private static Method getCachedMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        String cacheKey = clazz.toString() + "/" + name + "/" + Arrays.toString(parameterTypes);
        Method method = methodCache.get(cacheKey);
        if (method == null) {
            method = clazz.getDeclaredMethod(name, parameterTypes);
            methodCache.put(cacheKey, method);
        }

        return method;
    }

    /**
     * Accepts a class only if it has a non-empty SERVICE_NAME, has a $Stub with
     * asInterface(IBinder), and lists IInterface among its directly declared interfaces.
     * getInterfaces does not report interfaces inherited through a super-interface.
     */
    private static boolean isAidlClass(Class<?> aidlClass) {
        if (aidlClass == null) return false;
        if (TextUtils.isEmpty(getServiceName(aidlClass))) return false;
        if (getAsInterfaceMethod(aidlClass) == null) return false;

        // 继承接口类
        for (Class<?> superAidlClass : aidlClass.getInterfaces()) {
            if (superAidlClass == IInterface.class) {
                return true;
            }
        }

        return false;
    }

    /**
     * Recurses up the superclass chain and pushes classes only while unwinding from a frame that
     * reached Connection. A class not descended from Connection therefore leaves the stack empty
     * and returns false.
     */
    private static boolean findConnectionClassStack(Class<?> checkClass, Stack<Class<?>> stack) {
        try {
            // 非Connection实现
            if (checkClass == null || stack == null) return false;
            if (checkClass == Connection.class || findConnectionClassStack(checkClass.getSuperclass(), stack)) {
                stack.push(checkClass);
                return true;
            }
        } catch (Exception e) {
            XmsLog.error(TAG, "findConnectionClassStack error", e);
        }

        return false;
    }

    /**
     * Checks the generic superclass and every generic interface; only parameterized types with
     * plain class arguments are tried, so wildcard or type-variable arguments are skipped.
     */
    private static Class<?> findAidlGeneratedClass(Class<?> aidlObjectClass) {
        if (aidlObjectClass == null) return null;

        try {
            List<Type> typeList = new ArrayList<>();
            typeList.add(aidlObjectClass.getGenericSuperclass());
            typeList.addAll(Arrays.asList(aidlObjectClass.getGenericInterfaces()));

            for (Type type : typeList) {
                if (!(type instanceof ParameterizedType)) continue;

                ParameterizedType parameterizedType = (ParameterizedType) type;
                for (Type argType : parameterizedType.getActualTypeArguments()) {
                    if (!(argType instanceof Class<?>)) continue;

                    Class<?> aidlClass = (Class<?>) argType;
                    if (isAidlClass(aidlClass)) return aidlClass;
                }
            }
        } catch (Exception e) {
            XmsLog.error(TAG, "findAidlGeneratedClass error", e);
        }

        return null;
    }
}

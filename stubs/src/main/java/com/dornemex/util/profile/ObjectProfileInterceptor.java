package com.dornemex.util.profile;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for the host's profiling proxy handler: each call to the target is profiled on the
 * thread's profile context.
 */
public class ObjectProfileInterceptor implements InvocationHandler {
    private final Object target;

    public ObjectProfileInterceptor(Object target) {
        this.target = target;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        ThreadProfileContext.getInstance().enter(target.getClass().getName(), method.getName(), args);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        } finally {
            ThreadProfileContext.getInstance().exit();
        }
    }
}

package app.util;

import android.os.Build;

import context.ContextElement;
import context.ExceptionHandler;
import context.ExecutionContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import keys.ExceptionHandlerKey;

/** Passes an exception to the thread's uncaught exception pre-handler, found through reflection on API 26 and 27. */
public final class UncaughtPreHandler extends ContextElement implements ExceptionHandler {
    public UncaughtPreHandler() {
        super(ExceptionHandlerKey.INSTANCE);
    }

    /** The looked-up method (possibly null), or {@code this} while it has not been looked up yet. */
    private volatile Object _preHandler = this;

    public void handleUncaught(ExecutionContext context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        // Only API 26 and 27 are served; on any other level this returns without calling anything.
        if (Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT >= 28)
            return;
        // Starts as this so that a cached null can mean "looked up and not found" and is not
        // looked up again.
        Object thisInstance = this._preHandler;
        Method uncaughtExceptionPreHandler;
        if (thisInstance != this) {
            uncaughtExceptionPreHandler = (Method) thisInstance;
        } else {
            try {
                uncaughtExceptionPreHandler = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                // invoke(null) needs a static method, so a non-public or non-static match counts
                // as absent.
                if (!Modifier.isPublic(uncaughtExceptionPreHandler.getModifiers()) || !Modifier.isStatic(uncaughtExceptionPreHandler.getModifiers()))
                    uncaughtExceptionPreHandler = null;
            } catch (Throwable throwable) {
                // Any lookup failure caches null, and later calls skip the pre-handler.
                uncaughtExceptionPreHandler = null;
            }
            this._preHandler = uncaughtExceptionPreHandler;
        }
        // Exceptions from invoke reach the caller; a null or non-handler result is ignored.
        Object preHandler = uncaughtExceptionPreHandler != null ? uncaughtExceptionPreHandler.invoke(null) : null;
        Thread.UncaughtExceptionHandler result = preHandler instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) preHandler : null;
        if (result != null)
            result.uncaughtException(Thread.currentThread(), exception);
    }
}

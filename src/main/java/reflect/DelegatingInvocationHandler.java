package reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * An {@link InvocationHandler} which forwards every call to {@link #delegate}.
 * The called method is looked up again by name and parameter types on the
 * class of the same name, loaded through the delegate's {@link ClassLoader}.
 */
public final class DelegatingInvocationHandler implements InvocationHandler {

    /**
     * The object which a proxy using this handler delegates to.
     */
    public final Object delegate;

    /**
     * Creates a delegating invocation handler for the given delegate object.
     *
     * @param delegate the delegate
     */
    public DelegatingInvocationHandler(Object delegate) {
        this.delegate = delegate;
    }

    /**
     * If {@code other} is a {@link DelegatingInvocationHandler}, returns
     * {@code delegate.equals(((DelegatingInvocationHandler) other).delegate)}.
     * Otherwise, returns {@code delegate.equals(other)}.
     *
     * @see #hashCode()
     */
    @Override
    public final boolean equals(Object other) {
        if (other == null) {
            return false;
        } else if (other instanceof DelegatingInvocationHandler) {
            // Two handlers are equal when their delegates are equal, which matches hashCode
            // returning the delegate's hash.
            return delegate.equals(((DelegatingInvocationHandler) other).delegate);
        } else {
            return delegate.equals(other);
        }
    }

    /**
     * Returns the hash code of the delegate.
     *
     * @see #equals(Object)
     */
    @Override
    public final int hashCode() {
        return delegate.hashCode();
    }

    /**
     * Invokes a method on the underlying {@link #delegate object}, reflectively
     * finding it by the same name and parameter types as {@code method}.
     *
     * @param proxy the proxy object
     * @param method the method
     * @param args the arguments
     * @return the return value
     * @throws Throwable if the underlying method throws one or if any reflection
     *             error occurs
     */
    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The delegate's own class loader is used so the method resolves against the delegate's
        // copy of the declaring type, even if the proxy interface came from another loader. A null
        // delegate throws NullPointerException here, before the try.
        ClassLoader loader = delegate.getClass().getClassLoader();
        try {
            // Passing true runs the class's static initializers if they have not run yet. A name
            // the loader cannot find throws ClassNotFoundException, which is wrapped below.
            Class<?> owner = Class.forName(method.getDeclaringClass().getName(), true, loader);
            Class<?>[] param = method.getParameterTypes();
            // getDeclaredMethod sees only methods declared directly on owner, not inherited ones.
            // No match throws NoSuchMethodException.
            Method target = owner.getDeclaredMethod(method.getName(), param);
            return target.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            // Rethrowing the cause lets callers see the delegate's own exception instead of the
            // reflection wrapper.
            throw e.getTargetException();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Reflection failed for method " + method, e);
        }
    }
}

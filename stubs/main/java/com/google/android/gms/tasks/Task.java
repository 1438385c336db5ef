// Stand-in for Play services' Task: an operation already ended with a result or an exception.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Made through {@link Tasks}. Listeners are posted to the main thread, as the real ones are called.
 */
public class Task<T> {

    private final T resultado;
    private final Exception excepcion;

    Task(T resultado, Exception excepcion) {
        this.resultado = resultado;
        this.excepcion = excepcion;
    }

    public boolean isSuccessful() {
        return excepcion == null;
    }

    /**
     * Throws a RuntimeException wrapping the failure when the task failed.
     */
    public T getResult() {
        if (excepcion != null) {
            throw new RuntimeException(excepcion);
        }
        return resultado;
    }

    /**
     * Rethrows the failure as it is when it is of that type.
     */
    public <X extends Throwable> T getResult(Class<X> tipo) throws X {
        if (tipo.isInstance(excepcion)) {
            throw tipo.cast(excepcion);
        }
        return getResult();
    }

    public Exception getException() {
        return excepcion;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        alHiloPrincipal(() -> listener.onComplete(this));
        return this;
    }

    /**
     * The listener is never called when the task failed.
     */
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (isSuccessful()) {
            alHiloPrincipal(() -> listener.onSuccess(resultado));
        }
        return this;
    }

    private static void alHiloPrincipal(Runnable accion) {
        new Handler(Looper.getMainLooper()).post(accion);
    }

}

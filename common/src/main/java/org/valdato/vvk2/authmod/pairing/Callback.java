package org.valdato.vvk2.authmod.pairing;

/**
 * Обработчик строки, которому разрешено бросать проверяемые исключения.
 */
public interface Callback {
    /**
     * Like a Consumer of String, but the handler may throw checked exceptions.
     */
    void accept(String query) throws Exception;
}

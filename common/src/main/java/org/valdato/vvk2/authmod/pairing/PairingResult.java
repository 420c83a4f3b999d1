package org.valdato.vvk2.authmod.pairing;

/**
 * Итог callback'а привязки, разобранный {@link CallbackParser}.
 *
 * @param outcome      один из трёх исходов
 * @param nick         привязанный ник ({@link Outcome#OK})
 * @param serverPubkey 32-байтный публичный ключ сервера ({@link Outcome#OK})
 * @param expected     ник, под которым залогинен сайт ({@link Outcome#NICK_MISMATCH})
 */
public record PairingResult(Outcome outcome, String nick, byte[] serverPubkey, String expected) {

    public enum Outcome {
        OK,
        DENIED,
        NICK_MISMATCH
    }
}

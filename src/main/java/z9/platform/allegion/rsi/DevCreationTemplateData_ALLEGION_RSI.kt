package z9.platform.allegion.rsi

/**
 * Ensures [value] is true, otherwise throws [DevCreationTemplateData_ALLEGION_RSI.Companion.RefusedInputException]
 * with a lazily-generated error message.
 *
 * @param value Predicate Expression Result
 * @param lazyMessage Lazy evaluated message so that String building will only be done in the false Predicate Scenario
 * @throws DevCreationTemplateData_ALLEGION_RSI.Companion.RefusedInputException The Required Input was not provided
 */
inline fun requireInput(value: Boolean, lazyMessage: () -> String) {
    // lazyMessage runs only when value is false, so a passing check builds no string.
    if (!value) {
        // The caller receives RefusedInputException.
        throw DevCreationTemplateData_ALLEGION_RSI.Companion.RefusedInputException(lazyMessage())
    }
}

/*
 * Keeps a keyed list of typed settings (boolean, string, int, long) in a StateFlow so observers
 * always see the current list. Subclasses supply the title, the adapter id and optional launchers,
 * and they react to edits by overriding the on*ValueChanged hooks. External edits go through set,
 * which checks the value type and limits, calls the matching hook and then swaps in a new list
 * with only that option replaced. Subclasses can push values through updateOptionValue, which
 * skips validation and hooks.
 */
package com.elvelin.inventory.api.adsize

import android.app.Activity
import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keys must be unique across initialOptions, or construction fails in the init block.
 */
abstract class OptionsViewModel(
    initialOptions: List<Option>
) {

    abstract val title: String
    open val description: String? = null
    open val activityLaunchers: List<ActivityLauncher> = emptyList()
    open fun init(context: Context) {}
    abstract val adapterId: String

    sealed interface Option {
        val key: String

        data class BooleanOption(
            override val key: String,
            val name: String,
            val description: String? = null,
            val appliedAt: ApplyTiming = ApplyTiming.ON_NEXT_AD,
            val value: OptionValue.Bool = OptionValue.Bool(false),
        ) : Option

        data class StringOption(
            override val key: String,
            val name: String,
            val description: String? = null,
            val appliedAt: ApplyTiming,
            val value: OptionValue.StringVal,
            val maxLength: Int? = null,
        ) : Option


        data class IntOption(
            override val key: String,
            val name: String,
            val description: String? = null ,
            val appliedAt: ApplyTiming,
            val value: OptionValue.IntVal,
            val min: Int? = null,
            val max: Int? = null,
        ) : Option


        data class LongOption(
            override val key: String,
            val name: String,
            val description: String? = null ,
            val appliedAt: ApplyTiming,
            val value: OptionValue.LongVal,
        ): Option
    }

    /**
     * Replaced with a new list on each accepted change, never mutated in place, so collectors of
     * options get a fresh value.
     */
    private val _options  = MutableStateFlow(initialOptions)
    val options: StateFlow<List<Option>> = _options.asStateFlow()

    init {
        validateOptions(_options.value )
    }

    private fun validateOptions(opts: List<Option>) {
        // Groups options by key and keeps the keys that occur more than once, so keys a, b, a give
        // dups = {a}.
        val dups = opts.groupBy { it.key }.filterValues { it.size > 1 }.keys
        require(dups.isEmpty()) { "Duplicate option keys: ${dups.joinToString()}" }
    }

    open fun onBoolValueChanged(key: String, value: OptionValue.Bool): Unit = Unit

    open fun onIntValueChanged(key: String, value: OptionValue.IntVal): Unit = Unit

    open fun onLongValueChanged(key: String, value: OptionValue.LongVal): Unit = Unit

    open fun onStringValueChanged(key: String, value: OptionValue.StringVal): Unit = Unit

    sealed interface OptionValue {
        data class StringVal(var v: String?) : OptionValue
        data class IntVal(var v: Int?) : OptionValue
        data class LongVal(var v: Long?) : OptionValue
        data class Bool(val v: Boolean) : OptionValue
    }
    data class ActivityLauncher(
        val title: String,
        val description: String? = null,
        val launcher: (Activity) -> Unit
    )




    /**
     * Returns a failure instead of throwing: KeyNotFoundException for an unknown key,
     * WrongValueTypeException when the value type differs from the option's type, and any
     * exception from the range checks or the hooks.
     */
    fun set(
        key: String,
        value: OptionValue,
    ): Result<Unit> {

        val currentOptions = _options.value
        val index = currentOptions.indexOfFirst { it.key == key }
        if (index == -1) return Result.failure(KeyNotFoundException())

        val option = currentOptions[index]

        val newOption: Option = try {
            when (option) {

                is Option.StringOption -> {
                    val v = value as? OptionValue.StringVal
                        ?: return Result.failure(WrongValueTypeException())

                    val str = v.v
                    if (str != null && option.maxLength != null) {
                        // A null string skips the length check, so with maxLength 5, "abcdef"
                        // fails with "String too long: 6 > 5" but null is accepted.
                        require(str.length <= option.maxLength) { "String too long: ${str.length} > ${option.maxLength}" }
                    }

                    // The hook runs before the StateFlow is updated, so if the hook throws, the
                    // catch below returns the failure and the stored value stays unchanged.
                    onStringValueChanged(key, v)
                    option.copy(value = v)
                }

                is Option.IntOption -> {
                    val v = value as? OptionValue.IntVal
                        ?: return Result.failure(WrongValueTypeException())

                    val n = v.v
                    if (n != null) {
                        // Each bound is checked only when it is set, so with min 1 and max 10, 0
                        // and 11 fail while null passes.
                        if (option.min != null) require(n >= option.min) { "Value below min: $n < ${option.min}" }
                        if (option.max != null) require(n <= option.max) { "Value above max: $n > ${option.max}" }
                    }
                    onIntValueChanged(key, v)
                    option.copy(value = v)
                }

                is Option.LongOption -> {
                    val v = value as? OptionValue.LongVal
                        ?: return Result.failure(WrongValueTypeException())
                    onLongValueChanged(key, v)
                    option.copy(value = v)
                }

                is Option.BooleanOption -> {
                    val v = value as? OptionValue.Bool
                        ?: return Result.failure(WrongValueTypeException())
                    onBoolValueChanged(key, v)
                    option.copy(value = v)
                }
            }
        }catch (t: Throwable){
            return Result.failure( t )
        }

        // focused update: replace only this element
        val updateIndex = _options.value.indexOfFirst { it.key == key }
        if (updateIndex == -1) return Result.failure(KeyNotFoundException())
        /**
         * StateFlow ignores a value equal to the current one, so setting an option to the value it
         * already holds emits nothing.
         */
        _options.value = _options.value.toMutableList().apply {
            this[updateIndex] = newOption
        }

        return Result.success(Unit)
    }

    /** Only use this protected function from the implementation that extends this abstract class */
    protected fun updateOptionValue(
        key: String,
        value: OptionValue,
    ) {

        val currentOptions = _options.value
        val index = currentOptions.indexOfFirst { it.key == key }
        // Unlike set, this method gives no signal when the key is missing or the value type does
        // not match; it simply returns.
        if (index == -1) return // silently ignore


        val option = currentOptions[index]

        // No length or range checks and no hooks run on this path.
        val newOption: Option = when (option) {

            is Option.StringOption -> {
                val v = value as? OptionValue.StringVal ?: return
                option.copy(value = v)
            }

            is Option.IntOption -> {
                val v = value as? OptionValue.IntVal ?: return
                option.copy(value = v)
            }

            is Option.LongOption -> {
                val v = value as? OptionValue.LongVal ?: return
                option.copy(value = v)
            }

            is Option.BooleanOption -> {
                val v = value as? OptionValue.Bool ?: return
                option.copy(value = v)
            }
        }

        // Update StateFlow.
        _options.value = currentOptions
            .toMutableList()
            .apply { this[index] = newOption }
    }


    /**
     * Each option stores this timing, but this class does not read it.
     */
    enum class ApplyTiming {
        ON_NEXT_AD,
        NEXT_APP_START
    }

   /**
    * Both are handed back inside a failed Result from set rather than thrown.
    */
   class KeyNotFoundException(): IllegalStateException("Key not found!")
   class WrongValueTypeException( ): IllegalStateException("Wrong value type!")


}

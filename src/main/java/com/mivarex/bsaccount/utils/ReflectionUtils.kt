package com.mivarex.bsaccount.utils

/**
 * Reaches members by name on the object's class or its superclasses, whatever their visibility.
 * A member that is not found gives null.
 */
object ReflectionUtils {
    private fun classes(target: Any) = generateSequence<Class<*>>(target.javaClass) { it.superclass }

    fun invokeMethod(target: Any, name: String, paramTypes: Array<Class<*>>, args: Array<Any?>): Any? =
        classes(target).mapNotNull { c -> c.declaredMethods.find { it.name == name && it.parameterTypes.contentEquals(paramTypes) } }
            .firstOrNull()?.apply { isAccessible = true }?.invoke(target, *args)

    fun getFieldValue(target: Any?, fieldName: String): Any? = target?.let { t ->
        classes(t).mapNotNull { c -> c.declaredFields.find { it.name == fieldName } }
            .firstOrNull()?.apply { isAccessible = true }?.get(t)
    }
}

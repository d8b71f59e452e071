// Part of the Cloud Firestore stand-in: turns beans into stored field maps and back by reflection,
// the way Firestore's own class mapping does. A property is read through its public getter
// (getX/isX) and written through its public setter (setX) or public field; @PropertyName on the
// getter, setter or field names it, @Exclude leaves it out. Numbers are stored as Long or Double,
// GeoPoints as they are, lists and maps element by element, other objects as nested maps.
package com.google.firebase.firestore

import android.util.Log
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date

internal object BeanMapper {

    private const val TAG = "FirestoreStub"

    fun serializeDocument(data: Any): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST")
        return serialize(data) as? Map<String, Any?>
            ?: throw IllegalArgumentException("Invalid data. Data must be a Map or a suitable POJO object")
    }

    fun serializeFields(fields: Map<String, Any?>): Map<String, Any?> =
        fields.entries.associateTo(LinkedHashMap()) { it.key to serialize(it.value) }

    /**
     * Chars become Strings and arrays become lists here, while Firestore's own mapper rejects both
     * when serializing. Timestamp, Blob, DocumentReference and FieldValue have no case of their
     * own and fall through to beanToMap, whereas Firestore keeps them as they are.
     */
    fun serialize(value: Any?): Any? = when (value) {
        null -> null
        is String, is Boolean, is GeoPoint, is Date -> value
        is Int, is Long, is Short, is Byte -> (value as Number).toLong()
        is Double, is Float -> (value as Number).toDouble()
        is Char -> value.toString()
        is Enum<*> -> value.name
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) {
            val key = it.key as? String ?: throw IllegalArgumentException("Maps with non-string keys are not supported")
            key to serialize(it.value)
        }
        is Collection<*> -> value.mapTo(ArrayList()) { serialize(it) }
        is Array<*> -> value.mapTo(ArrayList()) { serialize(it) }
        else -> beanToMap(value)
    }

    private fun beanToMap(bean: Any): Map<String, Any?> {
        val result = LinkedHashMap<String, Any?>()
        beanProperties(bean.javaClass).readers.forEach { (name, reader) ->
            result[name] = serialize(reader(bean))
        }
        return result
    }

    fun <T> deserialize(fields: Map<String, Any?>, valueType: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return convert(fields, valueType) as T
    }

    private fun convert(value: Any?, type: Type): Any? {
        val rawType = rawClass(type)
        if (value == null) {
            if (rawType.isPrimitive) throw RuntimeException("Can't convert null to ${rawType.name}")
            return null
        }
        return when {
            rawType == Any::class.java -> value
            rawType == String::class.java -> value as? String ?: mismatch(value, rawType)
            // toInt() cuts an out-of-range Long without notice, while Firestore's mapper fails
            // with a 32-bit range error.
            rawType == Int::class.javaPrimitiveType || rawType == Int::class.javaObjectType ->
                (value as? Number ?: mismatch(value, rawType)).toInt()
            rawType == Long::class.javaPrimitiveType || rawType == Long::class.javaObjectType ->
                (value as? Number ?: mismatch(value, rawType)).toLong()
            rawType == Double::class.javaPrimitiveType || rawType == Double::class.javaObjectType ->
                (value as? Number ?: mismatch(value, rawType)).toDouble()
            rawType == Float::class.javaPrimitiveType || rawType == Float::class.javaObjectType ->
                (value as? Number ?: mismatch(value, rawType)).toFloat()
            rawType == Short::class.javaPrimitiveType || rawType == Short::class.javaObjectType ->
                (value as? Number ?: mismatch(value, rawType)).toShort()
            rawType == Byte::class.javaPrimitiveType || rawType == Byte::class.javaObjectType ->
                (value as? Number ?: mismatch(value, rawType)).toByte()
            rawType == Boolean::class.javaPrimitiveType || rawType == Boolean::class.javaObjectType ->
                value as? Boolean ?: mismatch(value, rawType)
            rawType == GeoPoint::class.java -> value as? GeoPoint ?: mismatch(value, rawType)
            rawType == Date::class.java -> value as? Date ?: mismatch(value, rawType)
            rawType.isEnum -> {
                val name = value as? String ?: mismatch(value, rawType)
                rawType.enumConstants.firstOrNull { (it as Enum<*>).name == name }
                    ?: throw RuntimeException("Could not find enum value of ${rawType.name} for value \"$name\"")
            }
            Collection::class.java.isAssignableFrom(rawType) -> {
                val list = value as? List<*> ?: mismatch(value, rawType)
                val elementType = typeArgument(type, 0)
                val items = list.map { convert(it, elementType) }
                if (Set::class.java.isAssignableFrom(rawType)) items.toCollection(LinkedHashSet()) else ArrayList(items)
            }
            Map::class.java.isAssignableFrom(rawType) -> {
                val map = value as? Map<*, *> ?: mismatch(value, rawType)
                val valueType = typeArgument(type, 1)
                map.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to convert(it.value, valueType) }
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val map = value as? Map<String, Any?> ?: mismatch(value, rawType)
                mapToBean(map, rawType)
            }
        }
    }

    private fun mapToBean(map: Map<String, Any?>, beanClass: Class<*>): Any {
        val constructor = try {
            beanClass.getDeclaredConstructor().apply { isAccessible = true }
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Class ${beanClass.name} does not define a no-argument constructor.")
        }
        val bean = constructor.newInstance()
        val writers = beanProperties(beanClass).writers
        map.forEach { (name, value) ->
            val writer = writers[name]
            if (writer == null) {
                if (!beanClass.isAnnotationPresent(IgnoreExtraProperties::class.java)) {
                    Log.w(TAG, "No setter/field for $name found on class ${beanClass.name}")
                }
            } else {
                writer.second(bean, convert(value, writer.first))
            }
        }
        return bean
    }

    private fun mismatch(value: Any, type: Class<*>): Nothing =
        throw RuntimeException("Could not deserialize a ${value.javaClass.name} to ${type.name}")

    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> rawClass(type.rawType)
        is WildcardType -> rawClass(type.upperBounds.firstOrNull() ?: Any::class.java)
        else -> Any::class.java
    }

    private fun typeArgument(type: Type, index: Int): Type =
        (type as? ParameterizedType)?.actualTypeArguments?.getOrNull(index) ?: Any::class.java

    private class Properties(
        val readers: Map<String, (Any) -> Any?>,
        val writers: Map<String, Pair<Type, (Any, Any?) -> Unit>>
    )

    private val cache = HashMap<Class<*>, Properties>()

    @Synchronized
    private fun beanProperties(beanClass: Class<*>): Properties = cache.getOrPut(beanClass) {
        val readers = LinkedHashMap<String, (Any) -> Any?>()
        val writers = LinkedHashMap<String, Pair<Type, (Any, Any?) -> Unit>>()
        beanClass.fields.filter { isMappable(it) }.forEach { field ->
            val name = field.getAnnotation(PropertyName::class.java)?.value ?: field.name
            readers[name] = { bean -> field.get(bean) }
            if (!Modifier.isFinal(field.modifiers)) {
                writers[name] = field.genericType to { bean, value -> field.set(bean, value) }
            }
        }
        beanClass.methods.filter { isMappable(it) }.forEach { method ->
            val getterName = getterName(method)
            if (getterName != null) {
                val name = method.getAnnotation(PropertyName::class.java)?.value ?: getterName
                readers[name] = { bean -> method.invoke(bean) }
            }
            val setterName = setterName(method)
            if (setterName != null) {
                val name = method.getAnnotation(PropertyName::class.java)?.value ?: setterName
                writers[name] = method.genericParameterTypes[0] to { bean, value -> method.invoke(bean, value) }
            }
        }
        Properties(readers, writers)
    }

    private fun isMappable(member: Field): Boolean =
        !Modifier.isStatic(member.modifiers) && !member.isSynthetic &&
            !member.isAnnotationPresent(Exclude::class.java)

    private fun isMappable(member: Method): Boolean =
        !Modifier.isStatic(member.modifiers) && !member.isSynthetic && !member.isBridge &&
            member.declaringClass != Any::class.java &&
            !member.isAnnotationPresent(Exclude::class.java)

    private fun getterName(method: Method): String? {
        if (method.parameterCount != 0 || method.returnType == Void.TYPE) return null
        val name = method.name
        return when {
            name.startsWith("get") && name.length > 3 -> decapitalize(name.substring(3))
            name.startsWith("is") && name.length > 2 &&
                (method.returnType == Boolean::class.javaPrimitiveType ||
                    method.returnType == Boolean::class.javaObjectType) -> decapitalize(name.substring(2))
            else -> null
        }
    }

    private fun setterName(method: Method): String? {
        val name = method.name
        if (method.parameterCount != 1 || !name.startsWith("set") || name.length <= 3) return null
        return decapitalize(name.substring(3))
    }

    /**
     * Firestore's own mapper lowercases the whole run of leading capitals instead, so getURL maps
     * to "url" there but to "URL" here.
     */
    private fun decapitalize(name: String): String {
        // Like java.beans: "URL" stays "URL", "FirstName" becomes "firstName".
        if (name.length > 1 && name[0].isUpperCase() && name[1].isUpperCase()) return name
        return name[0].lowercaseChar() + name.substring(1)
    }
}

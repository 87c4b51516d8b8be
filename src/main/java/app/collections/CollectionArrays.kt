/*
 * Copies a collection's elements into an array while coping with a size that changes during
 * iteration: the array is trimmed when fewer elements arrive and grown by about half when more
 * arrive. The second overload fills the caller's array when it is large enough and otherwise
 * allocates one with the same component type.
 */
package app.collections

internal object CollectionArrays {
    val EMPTY: Array<Any?> = arrayOfNulls<Any?>(0)
    fun toArray(collection: Collection<*>): Array<Any?> {
        val size = collection.size
        // An empty collection gives the shared zero-length EMPTY, not a fresh array.
        if (size == 0) return EMPTY
        val iter = collection.iterator()
        if (!iter.hasNext()) return EMPTY
        var dest = arrayOfNulls<Any?>(size)
        var count = 0
        while (true) {
            dest[count++] = iter.next()
            if (count < dest.size) {
                // Fewer elements than the reported size
                if (!iter.hasNext()) {
                    return dest.copyOf(count)
                }
            } else {
                if (!iter.hasNext()) return dest
                // Grow by about half
                val newSize = ((count * 3 + 1) ushr 1).takeIf { it > count } ?: run {
                    if (count >= Integer.MAX_VALUE - 2) throw OutOfMemoryError()
                    Integer.MAX_VALUE - 2
                }
                dest = dest.copyOf(newSize)
            }
        }
    }

    fun toArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
        val size = collection.size
        if (size == 0) {
            // A null in slot 0 marks the reused array as holding no elements.
            if (array.isNotEmpty()) array[0] = null
            return array
        }
        val iter = collection.iterator()
        if (!iter.hasNext()) {
            if (array.isNotEmpty()) array[0] = null
            return array
        }
        var dest = if (size <= array.size) {
            array
        } else {
            // A new array keeps the runtime component type of array.
            java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
        }
        var count = 0
        while (true) {
            dest[count++] = iter.next()
            if (count < dest.size) {
                if (!iter.hasNext()) break
            } else {
                if (!iter.hasNext()) return dest
                val newSize = ((count * 3 + 1) ushr 1).takeIf { it > count } ?: run {
                    if (count >= Integer.MAX_VALUE - 2) throw OutOfMemoryError()
                    Integer.MAX_VALUE - 2
                }
                dest = dest.copyOf(newSize)
            }
        }
        // Reaching here means the loop broke with count < dest.size. A reused array gets null
        // right after its last element, and a grown array is trimmed to count.
        if (dest === array) {
            array[count] = null
            return array
        }
        return dest.copyOf(count)
    }
}

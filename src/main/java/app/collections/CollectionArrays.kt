package app.collections

internal object CollectionArrays {
    val EMPTY: Array<Any?> = arrayOfNulls<Any?>(0)
    fun toArray(collection: Collection<*>): Array<Any?> {
        val size = collection.size
        if (size == 0) return EMPTY
        val iter = collection.iterator()
        // Size and iterator can disagree, so an empty iteration also returns EMPTY.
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

    fun toArray(collection: Collection<*>, os: Array<Any?>): Array<Any?> {
        val size = collection.size
        if (size == 0) {
            // Nulling the first slot marks that no elements follow.
            if (os.isNotEmpty()) os[0] = null
            return os
        }
        val iter = collection.iterator()
        if (!iter.hasNext()) {
            if (os.isNotEmpty()) os[0] = null
            return os
        }
        var dest = if (size <= os.size) {
            os
        } else {
            // A new array keeps the runtime component type of os.
            java.lang.reflect.Array.newInstance(os.javaClass.componentType, size) as Array<Any?>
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
        if (dest === os) {
            // The slot right after the last element is nulled, as Collection.toArray(T[]) does.
            os[count] = null
            return os
        }
        return dest.copyOf(count)
    }
}

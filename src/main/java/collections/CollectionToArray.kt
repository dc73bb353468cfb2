/*
 * Copies a collection's elements into an array, trusting iteration rather than size. The size only
 * sets the first capacity; the array grows by about half whenever more elements follow, and it is
 * trimmed to the count actually read. toArrayInto fills the caller's array when it is large enough
 * and marks the end with null.
 */
package collections

import java.lang.reflect.Array as JavaArray

@JvmField
val EMPTY: Array<Any?> = arrayOfNulls(0)

fun Collection<*>.toArray(): Array<Any?> {
    val mySize = size
    if (mySize == 0) return EMPTY

    val it = iterator()
    if (!it.hasNext()) return EMPTY
    var dest = arrayOfNulls<Any?>(mySize)
    var i = 0
    while (true) {
        dest[i++] = it.next()
        if (i >= dest.size) {
            if (!it.hasNext()) return dest
            // some collections may change their size during iteration,
            // so we realloc in that case
            var newSize = (i * 3 + 1).ushr(1)
            // When i * 3 + 1 overflows, the capacity falls back to Int.MAX_VALUE - 2.
            if (newSize <= i) {
                // overflow
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }

            dest = dest.copyOf(newSize)
        } else if (!it.hasNext()) {
            return dest.copyOf(i)
        }
    }
}


fun Collection<*>.toArrayInto(os: Array<Any?>): Array<Any?> {
    val mySize = size
    if (mySize == 0) {
        if (os.isNotEmpty()) {
            os[0] = null
        }
        return os
    }

    val it = iterator()
    if (!it.hasNext()) {
        if (os.isNotEmpty()) {
            os[0] = null
        }
        return os
    }
    // A new array keeps the runtime component type of os, so a String array argument yields a
    // String array.
    var dest = if (mySize <= os.size) os else JavaArray.newInstance(os.javaClass.componentType, mySize) as Array<Any?>
    var i = 0
    while (true) {
        dest[i++] = it.next()
        if (i >= dest.size) {
            if (!it.hasNext()) return dest
            // some collections may change their size during iteration,
            // so we realloc in that case
            var newSize = (i * 3 + 1).ushr(1)
            if (newSize <= i) {
                // overflow
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }

            dest = dest.copyOf(newSize)
        } else if (!it.hasNext()) {
            return if (dest === os) {
                // The null after the last element shows callers where the collection's elements
                // end in a longer array.
                os[i] = null
                os
            } else {
                dest.copyOf(i)
            }
        }
    }
}

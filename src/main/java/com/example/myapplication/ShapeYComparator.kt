/*
 * Orders POI slide shapes top to bottom by reading getAnchor().getY() through reflection. A shape
 * whose anchor or Y cannot be read as a Double gets Double.MAX_VALUE, so it sorts after every
 * readable shape.
 */
package com.example.myapplication

import org.apache.poi.sl.usermodel.Shape

class ShapeYComparator<T : Shape<*, *>> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val y1 = try {
            val anchor = o1.javaClass.getMethod("getAnchor").invoke(o1)
            anchor?.javaClass?.getMethod("getY")?.invoke(anchor) as? Double ?: Double.MAX_VALUE
        } catch (e: Exception) {
            Double.MAX_VALUE
        }
        val y2 = try {
            val anchor = o2.javaClass.getMethod("getAnchor").invoke(o2)
            anchor?.javaClass?.getMethod("getY")?.invoke(anchor) as? Double ?: Double.MAX_VALUE
        } catch (e: Exception) {
            Double.MAX_VALUE
        }
        return y1.compareTo(y2)
    }
}

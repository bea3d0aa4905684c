/*
 * Orders files newest first by comparing modification times in reverse.
 */
package com.galvivo

import java.io.File

// 按修改时间倒序：最新在前。
class ByLastModifiedDescending : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(b.lastModified(), a.lastModified())
}

/*
 * Orders files by name, compared lexicographically and case-sensitively.
 */
package com.velrelia.launcher.safbridge

import java.io.File

private class ReadCachePartitionComparator : Comparator<File> {
    override fun compare(left: File, right: File): Int = left.name.compareTo(right.name)
}

// Stand-in for the maker's core library (not served by any registry): written here from its callers.
package `in`.ralraro.stub

import java.io.File

object API {
    /**
     * The given directories and every directory below them.
     */
    fun allDirsInTree(dirs: List<String>): List<File> =
        dirs.map(::File).filter { it.isDirectory }.flatMap { dir -> dir.walkTopDown().filter { it.isDirectory }.toList() }
}

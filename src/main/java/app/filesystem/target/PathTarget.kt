package app.filesystem.target

import expo.modules.filesystem.FileSystemPath

/**
 * Either no path ([NoPath]) or a given [FileSystemPath] ([FixedPath]).
 */
sealed class PathTarget {
    object NoPath : PathTarget()
    /**
     * Not a data class, so equal paths don't make instances equal.
     */
    class FixedPath(val path: FileSystemPath) : PathTarget()
}

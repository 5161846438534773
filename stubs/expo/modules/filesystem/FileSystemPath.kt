// Stand-in for expo-file-system's FileSystemPath, the type that app/filesystem/target/PathTarget.kt
// holds; nothing here calls a member of it.
package expo.modules.filesystem

open class FileSystemPath
